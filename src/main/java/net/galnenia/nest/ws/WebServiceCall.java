/*
 * Sends web service calls described by a WSDL binding, delegating the binding-specific work to a
 * handler chosen once, in the constructor, from a static map keyed by the class of the binding's
 * implementation. Each public call resolves the binding operation and the abstract operation by
 * name. It then has the handler build the HTTP body, connect and parse the reply. Listeners see
 * the request bytes before sending, and the response bytes, status and elapsed milliseconds
 * afterwards. The static getServiceCall methods fill missing WSDL location, namespace, service and
 * port values from a type's @WebService annotation, and createObject wraps the call in a proxy
 * that implements that type.
 */
package net.galnenia.nest.ws;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.httpclient.StreamHttpContent;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.ws.soap.SoapFault;
import net.galnenia.nest.ws.wsdl.Wsdl;
import net.galnenia.nest.ws.wsdl.WsdlBinding;
import net.galnenia.nest.ws.wsdl.WsdlBindingImp;
import net.galnenia.nest.ws.wsdl.WsdlBindingOperation;
import net.galnenia.nest.ws.wsdl.WsdlHttp;
import net.galnenia.nest.ws.wsdl.WsdlOperation;
import net.galnenia.nest.ws.wsdl.WsdlPort;
import net.galnenia.nest.ws.wsdl.WsdlSoap;
import net.galnenia.nest.ws.wsdl.Wsdls;

public class WebServiceCall {

    /**
     * Keyed by the exact class of a binding implementation, because the constructor looks entries
     * up with getClass(); a subclass of WsdlSoap or WsdlHttp finds no handler.
     */
    private static final Map<Class<? extends WsdlBindingImp>, WebServiceCallImp> callImps = new HashMap<>();

    static {
        callImps.put(WsdlSoap.class, WsdlSoapCall.INSTANCE);
        callImps.put(WsdlHttp.class, WsdlHttpCall.INSTANCE);
    }

    private Wsdl wsdl;
    private WsdlBinding binding;
    private String address;

    private int connectTimeout;
    private int readTimeout;
    private List<WebServiceListener> listeners;

    private WebServiceCallImp callImp;

    /**
     * When the binding has no implementation, or its class is not in the map, callImp stays null
     * and construction still succeeds; the error appears only at the first body, connect or parse
     * step, through getCallImp.
     */
    public WebServiceCall(Wsdl wsdl, WsdlBinding binding, String address) {
        this.wsdl = wsdl;
        this.binding = binding;
        this.address = address;

        WsdlBindingImp imp = binding.getImp();
        if (imp != null) {
            this.callImp = callImps.get(imp.getClass());
        }
    }

    public WebServiceCall(Wsdl wsdl, WsdlPort port) {
        this(wsdl, port, null);
    }

    /**
     * A null or empty address falls back to the address declared by the port, so an explicit
     * address overrides the one in the WSDL.
     */
    public WebServiceCall(Wsdl wsdl, WsdlPort port, String address) {
        this(wsdl, port.getBinding(), StringUtils.isEmpty(address) ? port.getAddress() : address);
    }

    public WebServiceCall(Wsdl wsdl, String serviceName, String portName, String address) throws WsException {
        this(wsdl, wsdl.getPort(serviceName, portName), address);
    }

    public WebServiceCall(Wsdl wsdl, String address) throws WsException {
        this(wsdl, null, null, address);
    }

    public WebServiceCall(Wsdl wsdl) throws WsException {
        this(wsdl, null, null, null);
    }

    public Wsdl getWsdl() {
        return wsdl;
    }

    public WsdlBinding getBinding() {
        return binding;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Throws WsException naming the binding's implementation namespace when no handler was
     * registered for it.
     */
    private WebServiceCallImp getCallImp() throws Exception {
        if (callImp == null) {
            throw new WsException("unsupport binding for " + binding.getImpNamespace());
        }
        return callImp;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setTimeout(int timeout) {
        setConnectTimeout(timeout);
        setReadTimeout(timeout);
    }

    public List<WebServiceListener> getListeners() {
        return listeners;
    }

    /**
     * If a list already exists, the given entries are appended and earlier listeners are kept;
     * otherwise the given list object itself is stored, and later addListener calls add to that
     * same list.
     */
    public void setListeners(List<WebServiceListener> listeners) {
        if (this.listeners != null) {
            this.listeners.addAll(listeners);
        } else {
            this.listeners = listeners;
        }
    }

    public void addListener(WebServiceListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public Object call(String operation, Object[] args, Type returnType) throws Exception {
        return call(operation, null, args, returnType);
    }

    /**
     * Only a missing abstract operation raises "no such operation" here; a null binding operation
     * is passed on to the handler unchecked.
     */
    public Object call(String operation, Object message, Object[] args, Type returnType) throws Exception {
        WsdlBindingOperation bindingOperation = binding.getOperation(operation);
        WsdlOperation wsdlOperation = binding.getType().getOperation(operation);

        if (wsdlOperation == null) {
            throw new WsException("no such operation " + operation);
        }

        HttpContent content = createBody(bindingOperation, wsdlOperation, args, message);


        // The body is buffered only when there are listeners, then rebuilt as a StreamHttpContent
        // over those bytes with the same content type, so the bytes sent are exactly the bytes the
        // listeners saw; a null body is reported as an empty array.
        if (listeners != null && !listeners.isEmpty()) {
            byte[] input;
            if (content != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                content.write(out);
                input = out.toByteArray();
                content = new StreamHttpContent(input, content.getContentType(null));
            } else {
                input = new byte[0];
            }

            for (WebServiceListener listener : listeners) {
                listener.beforeCall(this, wsdlOperation, message, input);
            }
        }

        // The measured time covers connecting and reading the whole response, but not building the
        // body or parsing the reply.
        long time = System.currentTimeMillis();
        HttpResponse response = connect(wsdlOperation, bindingOperation, content);
        byte[] output = getBytes(response);
        long consume = System.currentTimeMillis() - time;

        // afterCall runs before parsing, so listeners get the raw reply even when parsing fails or
        // yields a fault.
        if (listeners != null) {
            for (WebServiceListener listener : listeners) {
                listener.afterCall(this, wsdlOperation, message, output, response.getStatus(), consume);
            }
        }

        Object ret = parseReturn(wsdlOperation, bindingOperation, output, returnType, message);
        // A SoapFault produced by the parser is thrown as a WsException rather than returned.
        if (ret instanceof SoapFault) {
            throw new WsException((SoapFault) ret);
        }

        return ret;
    }

    /**
     * The cast to Object selects the byte-returning overload below instead of the Type overload.
     */
    public byte[] call(String operation, Object[] args) throws Exception {
        return call(operation, args, (Object) null);
    }

    /**
     * Returns the raw response bytes with no listeners and no parsing; both the binding operation
     * and the abstract operation must exist.
     */
    public byte[] call(String operation, Object[] args, Object message) throws Exception {
        WsdlBindingOperation bindingOperation = binding.getOperation(operation);
        WsdlOperation wsdlOperation = binding.getType().getOperation(operation);

        if (bindingOperation != null && wsdlOperation != null) {
            return getBytes(connect(wsdlOperation, bindingOperation, createBody(bindingOperation, wsdlOperation, args, message)));
        } else {
            throw new WsException("no such operation " + operation);
        }
    }

    /**
     * Sends caller-supplied bytes as the body with a null content type, skipping body creation,
     * listeners and parsing.
     */
    public byte[] send(String operation, byte[] data) throws Exception {
        WsdlBindingOperation bindingOperation = binding.getOperation(operation);
        WsdlOperation wsdlOperation = binding.getType().getOperation(operation);

        if (bindingOperation != null && wsdlOperation != null) {
            return getBytes(connect(wsdlOperation, bindingOperation, new StreamHttpContent(data, null)));
        } else {
            throw new WsException("no such operation " + operation);
        }
    }

    private HttpResponse connect(WsdlOperation wsdlOperation, WsdlBindingOperation bindingOperation, HttpContent content) throws Exception {
        return getCallImp().connect(this, wsdlOperation, bindingOperation, content);
    }

    /**
     * If reading the normal input stream throws, the error stream is read instead; if that also
     * fails, the first exception is rethrown so the caller sees the original cause.
     */
    private byte[] getBytes(HttpResponse response) throws Exception {
        try {
            InputStream in = response.getInputStream();
            return IOUtils.streamToBytes(in);
        } catch (Exception ex) {
            try {
                return IOUtils.streamToBytes(response.getErrorStream());
            } catch (Throwable ex0) {
                throw ex;
            }
        }
    }

    public byte[] createBody(String operation, Object[] args) throws Exception {
        return createBody(operation, args, null);
    }

    /**
     * Builds the request body without sending it; when the handler returns no content, the result
     * is an empty array.
     */
    public byte[] createBody(String operation, Object[] args, Object message) throws Exception {
        WsdlBindingOperation bindingOperation = binding.getOperation(operation);
        WsdlOperation wsdlOperation = binding.getType().getOperation(operation);

        if (wsdlOperation == null) {
            throw new WsException("no such operation " + operation);
        }

        HttpContent content = createBody(bindingOperation, wsdlOperation, args, message);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (content != null) {
            content.write(out);
        }
        return out.toByteArray();
    }

    private HttpContent createBody(WsdlBindingOperation bindingOperation, WsdlOperation wsdlOperation, Object[] args, Object message) throws Exception {
        return getCallImp().createBody(this, bindingOperation, wsdlOperation, args, message);
    }

    public Object parseReturn(byte[] content, String operation, Type returnType) throws Exception {
        return parseReturn(content, operation, returnType, null);
    }

    /**
     * Parses a reply that was received earlier; unlike call, a SoapFault result is returned as is,
     * not thrown.
     */
    public Object parseReturn(byte[] content, String operation, Type returnType, Object message) throws Exception {
        WsdlBindingOperation bindingOperation = binding.getOperation(operation);
        WsdlOperation wsdlOperation = binding.getType().getOperation(operation);

        if (wsdlOperation != null) {
            return parseReturn(wsdlOperation, bindingOperation, content, returnType, message);
        } else {
            throw new WsException("no such operation " + operation);
        }
    }

    private Object parseReturn(WsdlOperation wsdlOperation, WsdlBindingOperation bindingOperation, byte[] content, Type returnType, Object message) throws Exception {
        return getCallImp().parseReturn(this, wsdlOperation, bindingOperation, content, returnType, message);
    }

    /**
     * The proxy comes from the class proxy shared by all calls; this instance is handed to it for
     * the serviceCall$ variable that WebServiceCallProxy declares.
     */
    public <T> T createObject(Class<T> serviceType) throws Exception {
        return WebServiceCallProxy.getClassProxy().createObject(serviceType, this);
    }

    public static WebServiceCall getServiceCall(Class<?> serviceType, String wsdlLocation, String address) throws Exception {
        return getServiceCall(serviceType, wsdlLocation, null, null, null, address);
    }

    public static WebServiceCall getServiceCall(Class<?> serviceType, String wsdlLocation) throws Exception {
        return getServiceCall(serviceType, wsdlLocation, null, null, null, null);
    }

    public static WebServiceCall getServiceCall(Class<?> serviceType) throws Exception {
        return getServiceCall(serviceType, null, null, null, null, null);
    }

    public static WebServiceCall getServiceCall(Class<?> serviceType, String wsdlLocation, String targetNamespace, String serviceName, String portName, String address) throws Exception {
        WebService pws = serviceType.getAnnotation(WebService.class);

        if (pws != null) {
            if (StringUtils.isEmpty(wsdlLocation)) {
                wsdlLocation = pws.wsdlLocation();
            }

            if (StringUtils.isEmpty(targetNamespace)) {
                targetNamespace = pws.targetNamespace();
            }

            if (StringUtils.isEmpty(serviceName)) {
                serviceName = pws.serviceName();
            }

            if (StringUtils.isEmpty(portName)) {
                portName = pws.portName();
            }
        }

        // With no WSDL location but an address that has no query part, the WSDL is read from the
        // address with "?wsdl" appended, so "svc/a" becomes "svc/a?wsdl".
        if (StringUtils.isEmpty(wsdlLocation) && !StringUtils.isEmpty(address) && !address.contains("?")) {
            wsdlLocation = address + "?wsdl";
        }

        URL url = IOUtils.getURL(wsdlLocation, serviceType);

        Wsdl wsdl = Wsdls.getWsdl(url);
        // A non-empty target namespace selects the matching WSDL inside the loaded one; if none
        // matches, a WsException names both the namespace and the location.
        if (!StringUtils.isEmpty(targetNamespace)) {
            wsdl = wsdl.getWsdl(targetNamespace);
            if (wsdl == null) {
                throw new WsException("no wsdl for " + targetNamespace + " from " + wsdlLocation);
            }
        }

        return new WebServiceCall(wsdl, serviceName, portName, address);
    }
}
