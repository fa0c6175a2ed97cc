/*
 * Generates a WSDL and its XSD schemas from a Java service class by reflection. create reads
 * @WebService for the target namespace, port and service names, then builds a port type with one
 * operation per qualifying method and passes it to Wsdl.initPort along with a binding initializer.
 * Each operation gets request and response messages from getMessage, which caches them, while
 * JavaToXsd maps parameter and return types to schema types and elements. methodMap links each
 * operation back to its Method, so the SOAP initializer can read @WebMethod.action. Headers can be
 * added afterwards with addInputHeader or addOutputHeader, once create has produced the bindings.
 */
package net.galnenia.nest.ws.wsdl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.ws.Namespaces;
import net.galnenia.nest.ws.soap.SoapStyle;
import net.galnenia.nest.ws.xsd.ComplexType;
import net.galnenia.nest.ws.xsd.JavaToXsd;
import net.galnenia.nest.ws.xsd.Schema;
import net.galnenia.nest.ws.xsd.Schemas;
import net.galnenia.nest.ws.xsd.XsdElement;
import net.galnenia.nest.ws.xsd.XsdElementList;
import net.galnenia.nest.ws.xsd.XsdMember;
import net.galnenia.nest.ws.xsd.XsdOrder;
import net.galnenia.nest.ws.xsd.XsdSerializeConfig;
import net.galnenia.nest.ws.xsd.XsdType;

public class JavaToWsdl {
    /**
     * Message cache keyed as built in getMessage; it lives as long as this instance, so it is
     * shared across create calls.
     */
    private Map<String, WsdlMessage> messages = new HashMap<>();
    private JavaToXsd javaToXsd;
    private Wsdl wsdl;
    /**
     * Filled by create and read by the SOAP initializer's getSoapAction to find the Java method
     * behind a binding operation.
     */
    private Map<WsdlOperation, Method> methodMap = new HashMap<>();

    public JavaToWsdl() {
        javaToXsd = new JavaToXsd();
        wsdl = new Wsdl();
    }

    public JavaToXsd getJavaToXsd() {
        return javaToXsd;
    }

    public void setDefaultNamespace(String defaultNamespace) {
        javaToXsd.setDefaultNamespace(defaultNamespace);
    }

    public Schemas getSchemas() {
        return javaToXsd.getSchemas();
    }

    public void setSchemas(Schemas schemas) {
        javaToXsd.setSchemas(schemas);
    }

    public Wsdl getWsdl() {
        return wsdl;
    }

    public Map<WsdlOperation, Method> getMethodMap() {
        return methodMap;
    }

    public WsdlSoapInitializer getSoapInitializer() {
        return new WsdlSoapInitializer() {
            @Override
            public String getSoapAction(WsdlOperation bindingOperation, WsdlPortType portType, Wsdl w) {
                Method method = methodMap.get(bindingOperation);
                WebMethod webMethod = method.getAnnotation(WebMethod.class);

                return webMethod != null
                        ? webMethod.action()
                        : "";
            }
        };
    }

    public WsdlBindingInitializer getDefaultBindingInitializer() {
        return getSoapInitializer();
    }

    public void create(Class<?> type, String address) {
        create(type, address, getSoapInitializer());
    }

    /**
     * Each call adds one port type and one port to the same Wsdl, so one instance can describe
     * several classes. The target namespace and the default namespace set on the first call are
     * kept by later calls.
     */
    public void create(Class<?> type, String address, WsdlBindingInitializer bindingInitializer) {
        if (bindingInitializer == null)
            bindingInitializer = getDefaultBindingInitializer();

        // The Wsdl takes over JavaToXsd's Schemas only if it has none yet, so types and WSDL parts
        // end up in one collection.
        if (wsdl.getSchemas() == null)
            wsdl.setSchemas(getSchemas());

        // When the initializer supplies an encoding, it replaces the one JavaToXsd uses for all
        // type mapping that follows.
        if (bindingInitializer.getEncoding() != null)
            javaToXsd.setEncoding(bindingInitializer.getEncoding());

        WebService webService = type.getAnnotation(WebService.class);

        // Namespace precedence: a value already on the Wsdl, then @WebService targetNamespace,
        // then Namespaces.getDefaultNamespace for the class.
        if (StringUtils.isEmpty(wsdl.getTargetNamespace())) {
            String ns = null;
            if (webService != null)
                ns = webService.targetNamespace();

            if (StringUtils.isEmpty(ns))
                ns = Namespaces.getDefaultNamespace(type);

            wsdl.setTargetNamespace(ns);
        }
        // Array types of built-in items go to the default namespace; without one they would land
        // in a no-namespace schema while being referenced under their owner's namespace.
        if (StringUtils.isEmpty(javaToXsd.getDefaultNamespace()))
            javaToXsd.setDefaultNamespace(wsdl.getTargetNamespace());

        String portName = null;
        if (webService != null)
            portName = webService.portName();
        if (StringUtils.isEmpty(portName))
            portName = type.getSimpleName();
        // The service name defaults to this name as returned by Wsdl.getName, not to the raw
        // simple name.
        portName = Wsdl.getName(portName, wsdl.getPortTypes());

        String serviceName = null;
        if (webService != null)
            serviceName = webService.serviceName();

        if (StringUtils.isEmpty(serviceName))
            serviceName = portName;

        WsdlService service = wsdl.initService(serviceName);


        WsdlPortType portType = new WsdlPortType();
        portType.setName(portName);
        wsdl.addPortType(portType);

        // getMethods returns public methods, including inherited ones, in no particular order, so
        // operation order in the port type isn't fixed; createOperation does the filtering.
        for (Method method : type.getMethods()) {
            WsdlOperation operation = createOperation(method, type, bindingInitializer);
            if (operation != null) {
                portType.addOperation(operation);
                methodMap.put(operation, method);
            }
        }
        // The port is set up only after every operation is in the port type, so the binding built
        // for it covers all of them.
        wsdl.initPort(portType, service, address, bindingInitializer);
    }

    protected WsdlOperation createOperation(Method method, Class<?> type, WsdlBindingInitializer bindingInitializer) {
        if (Modifier.isStatic(method.getModifiers()) || !Modifier.isPublic(method.getModifiers()))
            return null;

        String operationName = null;

        WebMethod webMethod = method.getAnnotation(WebMethod.class);
        if (webMethod != null) {
            if (webMethod.exclude()) {
                return null;
            } else {
                operationName = webMethod.operationName();
            }
        } else if (method.getDeclaringClass() != type) {
            return null;
        } else {
            String name = method.getName();
            if ("equals".equals(name) || "toString".equals(name) || "hashCode".equals(name))
                return null;

        }

        // An empty operationName from @WebMethod also falls back to the Java method name.
        if (StringUtils.isEmpty(operationName))
            operationName = method.getName();

        WsdlOperation operation = new WsdlOperation();
        operation.setName(operationName);

        WsdlParam p1 = new WsdlParam();
        // Input and output styles come separately from the initializer, so an operation's request
        // and response can use different styles.
        p1.setMessage(getMessage(method, operationName, type, true, bindingInitializer.getInputStyle()));
        operation.setInput(p1);

        WsdlParam p2 = new WsdlParam();
        p2.setMessage(getMessage(method, operationName, type, false, bindingInitializer.getOutputStyle()));
        operation.setOutput(p2);

        return operation;
    }

    /**
     * On a cache miss, names the message "<operation>Request" or "<operation>Response" through
     * Wsdl.getName against existing messages, fills its parts, registers it with the Wsdl and
     * caches it. Two overloads sharing one operationName therefore still get separate messages.
     */
    protected WsdlMessage getMessage(Method method, String operationName, Class<?> type, boolean in, SoapStyle style) {
        // The key holds the method name and the parameter types, so each overload gets its own
        // message per direction and style. Example key: "a.Calc\nadd\n[int, int]\nrpc\nin".
        String key = type.getCanonicalName() + "\n" + method.getName() + "\n" + Arrays.toString(method.getParameterTypes()) + "\n" + style + "\n" + (in ? "in" : "out");

        WsdlMessage message = messages.get(key);
        if (message != null) {
            return message;
        }

        String messageName = operationName + (in ? "Request" : "Response");
        messageName = Wsdl.getName(messageName, wsdl.getMessages());
        message = new WsdlMessage();
        message.setName(messageName);

        if (in) {
            createInputMessage(message, method, operationName, type, style);
        } else {
            createOutputMessage(message, method, operationName, type, style);
        }
        wsdl.addMessage(message);
        messages.put(key, message);
        return message;
    }

    /**
     * Parameter name precedence: XsdSerializeConfig.getPropertyName, then
     * BeanUtils.getParameterNames, then "arg" plus the index. A failure in getParameterNames just
     * leaves names null, so an unnamed third parameter becomes "arg2".
     */
    protected void createInputMessage(WsdlMessage message, Method method, String operationName, Class<?> type, SoapStyle style) {
        String[] names = null;
        try {
            names = BeanUtils.getParameterNames(method);
        } catch (Exception ignore) {
        }

        Parameter[] parameters = method.getParameters();
        ComplexType contentType = null;
        XsdElement e = null;

        Schema schema = null;

        // Document style wraps all parameters in a single "parameters" part. Its element is named
        // after the operation through schema.getName, and its anonymous sequence type is filled
        // with one member per parameter in the loop below.
        if (style == SoapStyle.document) {
            e = new XsdElement();
            schema = javaToXsd.getSchema(wsdl.getTargetNamespace());
            e.setName(schema.getName(operationName, XsdElement.class));
            contentType = new ComplexType();
            XsdElementList elementList = new XsdElementList();
            elementList.setOrder(XsdOrder.sequence);
            contentType.setElements(elementList);

            e.setType(contentType);

            WsdlPart part = new WsdlPart();
            part.setName("parameters");
            part.setElement(e);
            message.addPart(part);
        }

        for (int i = 0; i < parameters.length; i++) {
            Parameter p = parameters[i];
            String name = XsdSerializeConfig.getPropertyName(p);

            if (StringUtils.isEmpty(name)) {
                if (names != null && names.length > i)
                    name = names[i];

                if (StringUtils.isEmpty(name))
                    name = "arg" + i;
            }

            // Resolves type variables against the service class, so a parameter declared as a type
            // variable maps to the type the class binds it to.
            Type t = BeanUtils.getRealType(p.getParameterizedType(), type);

            // rpc style types each parameter's part directly with the mapped XSD type, with no
            // wrapper element.
            if (style == SoapStyle.rpc) {
                WsdlPart part = new WsdlPart();
                part.setName(name);
                part.setType(javaToXsd.getXsdType(t));
                message.addPart(part);
            } else {
                XsdMember member = javaToXsd.toXsdMember(p, name, t);
                contentType.addMember(member);
            }
        }

        // The wrapper element joins the schema only after all its members have been added.
        if (e != null)
            schema.addXsdObject(e);
    }

    protected void createOutputMessage(WsdlMessage message, Method method, String operationName, Class<?> type, SoapStyle style) {
        Type t = method.getGenericReturnType();
        if (t == void.class)
            return;

        t = BeanUtils.getRealType(t, type);

        WebResult webResult = method.getAnnotation(WebResult.class);

        String partName = null;
        if (webResult != null) {
            partName = webResult.partName();
            if (StringUtils.isEmpty(partName))
                partName = webResult.name();
        }

        if (StringUtils.isEmpty(partName))
            partName = operationName + "Return";
        WsdlPart part = new WsdlPart();
        part.setName(partName);

        // Mapped once, before branching, so both styles describe the return value with the same
        // XSD type.
        XsdType xsdType = javaToXsd.getXsdType(t);

        if (style == SoapStyle.rpc) {
            part.setType(xsdType);
        } else {
            // The inner element name prefers @WebResult name and otherwise reuses the part name.
            String name = null;
            if (webResult != null)
                name = webResult.name();

            if (StringUtils.isEmpty(name))
                name = partName;


            // The wrapper element "<operation>Response" is named through schema.getName and has
            // minOccurs 0. It holds a sequence with one optional element of the return type. It is
            // added to the schema before its type is set, which works because the same object is
            // filled in afterwards.
            XsdElement e = new XsdElement();
            Schema schema = javaToXsd.getSchema(wsdl.getTargetNamespace());
            e.setName(schema.getName(operationName + "Response", XsdElement.class));
            e.setMinOccurs(0);
            schema.addXsdObject(e);

            ComplexType contentType = new ComplexType();
            XsdElementList elementList = new XsdElementList();
            elementList.setOrder(XsdOrder.sequence);

            XsdElement e2 = new XsdElement();
            e2.setMinOccurs(0);
            e2.setName(name);
            e2.setType(xsdType);
            elementList.addElement(e2);

            contentType.setElements(elementList);
            e.setType(contentType);

            part.setElement(e);
        }

        message.addPart(part);
    }


    /**
     * Reuses an existing message only if its single part refers to this very element object,
     * compared by identity. Otherwise it builds a one-part message with the given part name and
     * registers it with the Wsdl. The message name defaults to the element name passed through
     * Wsdl.getName.
     */
    public WsdlMessage createMessage(Class<?> type, String name, String partName) {
        XsdElement element = javaToXsd.createElement(type);

        for (WsdlMessage m : wsdl.getMessages()) {
            List<WsdlPart> parts = m.getParts();
            if (parts != null && parts.size() == 1 && parts.get(0).getElement() == element) {
                return m;
            }

        }

        WsdlMessage message = new WsdlMessage();
        if (StringUtils.isEmpty(name))
            name = Wsdl.getName(element.getName(), wsdl.getMessages());
        message.setName(name);

        WsdlPart part = new WsdlPart();
        part.setElement(element);
        part.setName(partName);

        message.addPart(part);

        wsdl.addMessage(message);

        return message;
    }

    public void addInputHeader(WsdlPortType portType, WsdlOperation operation, Class<?> header) {
        // io 0 selects the binding input; addOutputHeader passes 1 for the output.
        addHeader(portType, operation, header, 0);
    }

    public void addOutputHeader(WsdlPortType portType, WsdlOperation operation, Class<?> header) {
        addHeader(portType, operation, header, 1);
    }

    /**
     * Matches bindings to the port type by identity and finds the binding operation by name, so
     * create must already have built the bindings. A binding with no param on the chosen side is
     * skipped without error.
     */
    private void addHeader(WsdlPortType portType, WsdlOperation operation, Class<?> header, int io) {
        for (WsdlBinding binding : wsdl.getBindings()) {
            if (binding.getType() == portType) {
                WsdlBindingOperation bo = binding.getOperation(operation.getName());

                WsdlBindingParam p;
                if (io == 0)
                    p = bo.getInput();
                else
                    p = bo.getOutput();

                if (p != null)
                    addHeader(p.getImp(), header);
            }
        }
    }

    /**
     * Only SOAP params get a header; other binding kinds are left unchanged. The header message
     * comes from createMessage with part name "header". Use and encodingStyle are copied from the
     * body when a body is present, so the header is encoded the same way as the body.
     */
    public void addHeader(WsdlBindingParamImp p, Class<?> header) {
        if (p instanceof WsdlSoapParam) {
            WsdlMessage m = createMessage(header, null, "header");
            WsdlPart part = m.getParts().get(0);

            WsdlSoapParam sp = (WsdlSoapParam) p;
            WsdlSoapBody soapBody = sp.getBody();

            WsdlSoapHeader soapHeader = new WsdlSoapHeader();
            soapHeader.setPart(part.getName());
            soapHeader.setMessage(new QName(m.getNamespace(), m.getName()));
            if (soapBody != null) {
                soapHeader.setUse(soapBody.getUse());
                soapHeader.setEncodingStyle(soapBody.getEncodingStyle());
            }

            sp.setHeader(soapHeader);
        }
    }
}
