package net.galnenia.nest.ws;

import java.lang.reflect.Method;
import java.util.Map;

import net.galnenia.nest.ws.wsdl.JavaToWsdl;
import net.galnenia.nest.ws.wsdl.Wsdl;
import net.galnenia.nest.ws.wsdl.WsdlOperation;
import net.galnenia.nest.ws.wsdl.WsdlPortType;

/**
 * A SOAP service served from a Java class: the WSDL built from the class, the method behind each
 * operation, and the interceptor for its calls.
 */
public class WsService {
    private final Class<?> type;
    private final Wsdl wsdl;
    private final Map<WsdlOperation, Method> methods;
    private final WebServiceInterceptor interceptor;

    /**
     * Builds the WSDL of the class with its port at the given address (a path starting with "/" is
     * completed with the server when the WSDL is written). An interceptor that does not accept the
     * class is dropped; for the methods it accepts, its header types are declared as soap:header
     * parts of the binding.
     */
    public WsService(Class<?> type, String address, WebServiceInterceptor interceptor) {
        this.type = type;
        JavaToWsdl javaToWsdl = new JavaToWsdl();
        // create must run before the WSDL and method map are read.
        javaToWsdl.create(type, address);
        this.wsdl = javaToWsdl.getWsdl();
        this.methods = javaToWsdl.getMethodMap();

        // accept(type) is asked once; a rejected interceptor is neither kept nor asked for
        // headers.
        if (interceptor != null && !interceptor.accept(type)) {
            interceptor = null;
        }
        this.interceptor = interceptor;
        if (interceptor != null) {
            // Header parts are added to the first port type only.
            WsdlPortType portType = wsdl.getPortTypes().get(0);
            for (Map.Entry<WsdlOperation, Method> entry : methods.entrySet()) {
                Method method = entry.getValue();
                // Methods the interceptor does not accept keep an operation with no header parts.
                if (!interceptor.accept(type, method)) {
                    continue;
                }
                // A null header type leaves that side of the operation without a header.
                Class<?> inputHeaderType = interceptor.getInputHeaderType(type, method);
                if (inputHeaderType != null) {
                    javaToWsdl.addInputHeader(portType, entry.getKey(), inputHeaderType);
                }
                Class<?> outputHeaderType = interceptor.getOutputHeaderType(type, method);
                if (outputHeaderType != null) {
                    javaToWsdl.addOutputHeader(portType, entry.getKey(), outputHeaderType);
                }
            }
        }
    }

    public Class<?> getType() {
        return type;
    }

    public Wsdl getWsdl() {
        return wsdl;
    }

    /**
     * The Java method of an operation of this service's WSDL, or null for any other operation.
     */
    public Method getMethod(WsdlOperation operation) {
        return methods.get(operation);
    }

    public WebServiceInterceptor getInterceptor() {
        return interceptor;
    }
}
