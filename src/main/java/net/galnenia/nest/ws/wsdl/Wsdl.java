/*
 * Models a WSDL description in memory: a target namespace, imported descriptions, schemas, and
 * lists of messages, port types, bindings and services that are looked up by name. A lookup that
 * takes a namespace first finds the owning description through a depth-first search of the
 * imports, then searches only that description's own list. The init methods build a description
 * from port types. initMessages registers the messages that operations refer to, initBinding
 * creates a binding through a WsdlBindingInitializer, and initPort and initService attach ports to
 * the first service. Objects added without a namespace take targetNamespace, so set it before
 * adding them.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.WsException;
import net.galnenia.nest.ws.soap.SoapEncoding;
import net.galnenia.nest.ws.xsd.Schemas;
import net.galnenia.nest.ws.xsd.XsdElement;
import net.galnenia.nest.ws.xsd.XsdSerializeConfig;

public class Wsdl {
    /**
     * Used whenever initBinding is given a null initializer. Because it is a mutable static,
     * changing it affects every later binding built that way, on every Wsdl instance.
     */
    public static WsdlSoapInitializer defaultWsdlSoapinitializer = WsdlSoapInitializer.SOAP_DOCUMENT;

    private String targetNamespace;
    private String name;
    private List<Wsdl> imports;

    private Schemas schemas;


    private List<WsdlMessage> messages;
    private List<WsdlPortType> portTypes;
    private List<WsdlBinding> bindings;
    private List<WsdlService> services;

    static {
        // Runs once, when the class is initialised. The SOAP encoding and these namespace prefixes
        // are therefore registered with the shared serializer config and XmlUtils before any Wsdl
        // is built.
        XsdSerializeConfig.addEncoding(SoapEncoding.INSTANCE);

        XmlUtils.setNamespacePrefix("http://schemas.xmlsoap.org/wsdl/", "wsdl");
        XmlUtils.setNamespacePrefix("http://schemas.xmlsoap.org/wsdl/soap/", "soap");
        XmlUtils.setNamespacePrefix("http://schemas.xmlsoap.org/wsdl/soap12/","soap12");
        XmlUtils.setNamespacePrefix("http://schemas.xmlsoap.org/wsdl/http/","http");
        XmlUtils.setNamespacePrefix("http://schemas.xmlsoap.org/wsdl/mime/","mine");
    }



    /**
     * Returns the first object whose name equals the given name, in list order. An empty or null
     * name, or a null list, gives null, so a later duplicate of a name is never returned.
     */
    public static <T extends WsdlObject> T getObject(List<T> objects, String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        if (objects == null) {
            return null;
        }
        return CollectionUtils.findFirst(objects, object ->
                name.equals(object.getName())
        );
    }

    /**
     * Finds a name not yet used in the list by appending 1, 2, ... to the base name until
     * getObject finds no match. For example, with Port and Port1 present, the base name Port gives
     * Port2. A null list returns the base name unchanged.
     */
    public static String getName(final String baseName, List<? extends WsdlObject> objects) {
        if (objects == null) {
            return baseName;
        }
        String name = baseName;
        int i = 1;
        while (getObject(objects, name) != null) {
            name = baseName + i++;
        }
        return name;
    }



    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public List<Wsdl> getImports() {
        return imports;
    }

    public void setImports(List<Wsdl> imports) {
        this.imports = imports;
    }

    public void addImport(Wsdl wsdl) {
        if (imports == null) {
            imports = new ArrayList<>();
        }
        imports.add(wsdl);
    }

    /**
     * Finds the description that owns a namespace. An empty namespace, or this description's own,
     * returns this. Otherwise each import is searched depth-first in insertion order and the first
     * match wins. Null means no description in the import tree declares the namespace.
     */
    public Wsdl getWsdl(String targetNamespace) {
        if (StringUtils.isEmpty(targetNamespace) || targetNamespace.equals(this.targetNamespace)) {
            return this;
        }
        if (imports != null) {
            for (Wsdl wsdl : imports) {
                Wsdl find = wsdl.getWsdl(targetNamespace);
                if (find != null) {
                    return find;
                }
            }
        }
        return null;
    }

    public Schemas getSchemas() {
        return schemas;
    }

    public void setSchemas(Schemas schemas) {
        this.schemas = schemas;
    }


    public List<WsdlMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<WsdlMessage> messages) {
        this.messages = messages;
    }


    /**
     * Gives a message with no namespace this description's targetNamespace. The same name can be
     * added twice, and name lookups then return the earlier message.
     */
    public void addMessage(WsdlMessage message) {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        if (StringUtils.isEmpty(message.getNamespace())) {
            message.setNamespace(targetNamespace);
        }
        messages.add(message);
    }

    public WsdlMessage getMessage(String name) {
        return getObject(messages, name);
    }

    /**
     * Finds the owning description via getWsdl and searches only that description's messages, not
     * its imports. An empty namespace searches this description.
     */
    public WsdlMessage getMessage(String namespace, String name) {
        Wsdl wsdl = getWsdl(namespace);
        return wsdl == null ? null : wsdl.getMessage(name);
    }

    /**
     * A QName created without a namespace has an empty namespace URI, so this lookup searches this
     * description.
     */
    public WsdlMessage getMessage(QName qName) {
        return getMessage(qName.getNamespaceURI(), qName.getLocalPart());
    }

    public List<WsdlPortType> getPortTypes() {
        return portTypes;
    }

    public void setPortTypes(List<WsdlPortType> portTypes) {
        this.portTypes = portTypes;
    }

    public void addPortType(WsdlPortType portType) {
        if (portTypes == null) {
            portTypes = new ArrayList<>();
        }
        if (StringUtils.isEmpty(portType.getNamespace())) {
            portType.setNamespace(targetNamespace);
        }
        portTypes.add(portType);
    }

    public WsdlPortType getPortType(String name) {
        return getObject(portTypes, name);
    }

    public WsdlPortType getPortType(String namespace, String name) {
        Wsdl wsdl = getWsdl(namespace);
        return wsdl == null ? null : wsdl.getPortType(name);
    }

    public WsdlPortType getPortType(QName qName) {
        return getPortType(qName.getNamespaceURI(), qName.getLocalPart());
    }


    public List<WsdlBinding> getBindings() {
        return bindings;
    }

    public void setBindings(List<WsdlBinding> bindings) {
        this.bindings = bindings;
    }

    public void addBinding(WsdlBinding binding) {
        if (bindings == null) {
            bindings = new ArrayList<>();
        }
        if (StringUtils.isEmpty(binding.getNamespace())) {
            binding.setNamespace(targetNamespace);
        }
        bindings.add(binding);
    }

    public WsdlBinding getBinding(String name) {
        return getObject(bindings, name);
    }

    public WsdlBinding getBinding(String namespace, String name) {
        Wsdl wsdl = getWsdl(namespace);
        return wsdl == null ? null : wsdl.getBinding(name);
    }

    public WsdlBinding getBinding(QName qName) {
        return getBinding(qName.getNamespaceURI(), qName.getLocalPart());
    }

    /**
     * Matches the port type by reference, not by name, and returns the first binding that points
     * at it, whatever its protocol.
     */
    public WsdlBinding getBinding(WsdlPortType portType) {
        if (bindings != null)
            for (WsdlBinding binding : bindings) {
                if (binding.getType() == portType) {
                    return binding;
                }
            }
        return null;
    }

    /**
     * Uses the same reference match, narrowed to bindings whose imp namespace equals impNamespace,
     * so one port type can have one binding per protocol namespace. equals is called on
     * impNamespace, so it must not be null.
     */
    public WsdlBinding getBinding(WsdlPortType portType, String impNamespace) {
        if (bindings != null)
            for (WsdlBinding binding : bindings) {
                if (binding.getType() == portType && impNamespace.equals(binding.getImpNamespace())) {
                    return binding;
                }
            }
        return null;
    }


    public List<WsdlService> getServices() {
        return services;
    }

    public void setServices(List<WsdlService> services) {
        this.services = services;
    }

    public void addService(WsdlService service) {
        if (services == null) {
            services = new ArrayList<>();
        }
        if (StringUtils.isEmpty(service.getNamespace())) {
            service.setNamespace(targetNamespace);
        }
        services.add(service);
    }

    public WsdlService getService(String name) {
        return getObject(services, name);
    }

    public WsdlService getService(String namespace, String name) {
        Wsdl wsdl = getWsdl(namespace);
        return wsdl == null ? null : wsdl.getService(name);
    }

    public WsdlService getService(QName qName) {
        return getService(qName.getNamespaceURI(), qName.getLocalPart());
    }

    /**
     * Finds a port from names that may be empty. A given serviceName must exist in this
     * description. An empty portName picks the first port of that service, or of the first
     * service. A given portName with no service name searches every service. Each failure throws
     * WsException with a message naming what was missing.
     */
    public WsdlPort getPort(String serviceName, String portName) throws WsException {
        if (services == null || services.isEmpty()) {
            throw new WsException("no any service");
        }

        WsdlService service = null;
        if (!StringUtils.isEmpty(serviceName)) {
            service = getService(serviceName);
            if (service == null) {
                throw new WsException("no service " + serviceName);
            }
        }

        if (StringUtils.isEmpty(portName)) {
            if (service == null) {
                service = services.get(0);
                serviceName = service.getName();
            }
            List<WsdlPort> ports = service.getPorts();
            if (ports == null || ports.isEmpty()) {
                throw new WsException("no any port in service " + serviceName);
            } else {
                return ports.get(0);
            }
        } else {
            if (service != null) {
                WsdlPort port = service.getPort(portName);
                if (port == null) {
                    throw new WsException("no port " + portName + " in service " + serviceName);
                } else {
                    return port;
                }
            } else {
                // The first service that holds a port of this name wins. Falling out of the loop
                // means no service had one.
                for (WsdlService candidate : services) {
                    WsdlPort port = candidate.getPort(portName);
                    if (port != null) {
                        return port;
                    }
                }
            }
        }
        throw new WsException("no port " + portName);
    }


    /**
     * Walks every operation of every port type, so the messages set on operations are added to
     * this description's message list.
     */
    public void initMessages() {
        if (portTypes != null) {
            portTypes.forEach(this::initMessages);
        }
    }

    public void initMessages(WsdlPortType portType) {
        List<WsdlOperation> operations = portType.getOperations();
        if (operations != null) {
            operations.forEach(this::initMessages);
        }
    }

    public void initMessages(WsdlOperation operation) {
        initMessage(operation.getInput());
        initMessage(operation.getOutput());
        List<WsdlParam> faults = operation.getFaults();
        if (faults != null) {
            faults.forEach(this::initMessage);
        }
    }

    /**
     * Adds the param's message only if this description has no message of that name, so the first
     * message of a name wins and shared messages are not added twice. Imports are not checked.
     */
    public void initMessage(WsdlParam param) {
        if (param != null) {
            WsdlMessage message = param.getMessage();
            if (message != null && getMessage(message.getName()) == null) {
                addMessage(message);
            }
        }
    }

    /**
     * Reuses any binding that already points at this port type, of any protocol. Only when there
     * is none does it build one with the default initializer.
     */
    public WsdlBinding initBinding(WsdlPortType portType) {
        WsdlBinding binding = getBinding(portType);
        if (binding != null) {
            return binding;
        }
        return initBinding(portType, null);
    }

    /**
     * Returns the existing binding for this port type and protocol namespace when there is one.
     * Otherwise it builds a new binding, names it, registers it, and then adds one binding
     * operation for each port type operation. Input, output and faults are created only where the
     * operation has them.
     */
    public WsdlBinding initBinding(WsdlPortType portType, WsdlBindingInitializer initializer) {
        if (initializer == null) {
            initializer = defaultWsdlSoapinitializer;
        }

        String impNamespace = initializer.getNamespace();
        //先检查已有的binding
        WsdlBinding binding = getBinding(portType, impNamespace);
        if (binding != null) {
            return binding;
        }
        //初始化binding
        binding = new WsdlBinding();
        binding.setType(portType);
        binding.setImpNamespace(impNamespace);
        // The initializer is given this description before the new binding is registered, so it
        // does not find the new binding among the bindings.
        WsdlBindingImp bindingImp = initializer.initBinding(portType, this);
        binding.setImp(bindingImp);

        String name = portType.getName();
        // If a binding already uses the port type's name, the imp name (after firstLetterUpper) is
        // appended, unless the name already ends with it. For example, with port type Calc,
        // converted imp name Soap and an existing binding Calc, the name becomes CalcSoap. getName
        // then adds 1 if CalcSoap is also taken.
        if (bindingImp != null) {
            String impName = StringUtils.firstLetterUpper(bindingImp.getName());
            if (!name.endsWith(impName) && getBinding(name) != null) {
                name = name + impName;
            }
        }
        name = getName(name, bindings);
        binding.setName(name);
        // The binding is registered before its operations are added. addBinding sets the binding's
        // namespace first, so addOperation can copy it onto each binding operation that lacks one.
        addBinding(binding);

        if (portType.getOperations() != null) {
            for (WsdlOperation operation : portType.getOperations()) {
                WsdlBindingOperation bindingOperation = initBindingOperation(operation, portType, initializer);
                binding.addOperation(bindingOperation);

                if (operation.getInput() != null) {
                    bindingOperation.setInput(initBindingInput(operation.getInput(), operation, portType, initializer));
                }
                if (operation.getOutput() != null) {
                    bindingOperation.setOutput(initBindingOutput(operation.getOutput(), operation, portType, initializer));
                }

                List<WsdlParam> faults = operation.getFaults();
                if (faults != null) {
                    // The list is sized to the fault count and holds one binding fault per
                    // operation fault, in the same order.
                    List<WsdlBindingParam> bindingFaults = new ArrayList<>(faults.size());
                    for (WsdlParam fault : faults) {
                        bindingFaults.add(initBindingFault(fault, operation, portType, initializer));
                    }
                    bindingOperation.setFaults(bindingFaults);
                }
            }
        }

        return binding;
    }


    /**
     * Each of these helpers copies the name from the abstract operation or param and asks the
     * initializer for the protocol-specific imp. None of them registers anything itself.
     */
    private WsdlBindingOperation initBindingOperation(WsdlOperation operation, WsdlPortType portType, WsdlBindingInitializer initializer) {
        WsdlBindingOperation bindingOperation = new WsdlBindingOperation();
        bindingOperation.setName(operation.getName());
        WsdlBindingOperationImp operationImp = initializer.initOperation(operation, portType, this);
        bindingOperation.setImp(operationImp);
        return bindingOperation;
    }

    private WsdlBindingParam initBindingInput(WsdlParam param, WsdlOperation operation, WsdlPortType portType, WsdlBindingInitializer initializer) {
        WsdlBindingParam bindingParam = new WsdlBindingParam();
        bindingParam.setName(param.getName());
        bindingParam.setImp(initializer.initInput(param, operation, portType, this));
        return bindingParam;
    }

    private WsdlBindingParam initBindingOutput(WsdlParam param, WsdlOperation operation, WsdlPortType portType, WsdlBindingInitializer initializer) {
        WsdlBindingParam bindingParam = new WsdlBindingParam();
        bindingParam.setName(param.getName());
        bindingParam.setImp(initializer.initOutput(param, operation, portType, this));
        return bindingParam;
    }

    private WsdlBindingParam initBindingFault(WsdlParam param, WsdlOperation operation, WsdlPortType portType, WsdlBindingInitializer initializer) {
        WsdlBindingParam bindingParam = new WsdlBindingParam();
        bindingParam.setName(param.getName());
        bindingParam.setImp(initializer.initFault(param, operation, portType, this));
        return bindingParam;
    }


    /**
     * Creates a port that points at the binding and adds it to the service. The port is named
     * after the binding, with a numeric suffix when the service already has a port of that name,
     * for example CalcSoap and then CalcSoap1.
     */
    public WsdlPort initPort(WsdlBinding binding, WsdlService service, String address) {
        WsdlPort port = new WsdlPort();
        port.setName(binding.getName());
        port.setBinding(binding);
        port.setAddress(address);
        port.setName(getName(binding.getName(), service.getPorts()));
        service.addPort(port);
        return port;
    }

    public WsdlPort initPort(WsdlPortType portType, WsdlService service, String address, WsdlBindingInitializer initializer) {
        return initPort(initBinding(portType, initializer), service, address);
    }

    public WsdlPort initPort(WsdlPortType portType, WsdlService service, String address) {
        return initPort(initBinding(portType), service, address);
    }

    /**
     * The service is requested under the binding's name, but initService returns the first
     * existing service whatever its name.
     */
    public void initPortAndService(WsdlBinding binding, String address) {
        initPort(binding, initService(binding.getName()), address);
    }

    public void initPortAndService(WsdlPortType portType, String address, WsdlBindingInitializer initializer) {
        initPortAndService(initBinding(portType, initializer), address);
    }

    public void initPortAndService(WsdlPortType portType, String address) {
        initPortAndService(initBinding(portType), address);
    }


    /**
     * Creates a service only when none exists. Otherwise every call returns the first service and
     * ignores the name, so all ports built through initPortAndService end up in one service.
     */
    public WsdlService initService(String name) {
        if (services == null || services.isEmpty()) {
            WsdlService service = new WsdlService();
            service.setName(name);
            addService(service);
            return service;
        } else {
            return services.get(0);
        }
    }

    /**
     * Sets up one port type: its messages are registered first, then the binding, the port at the
     * given address and, if there is none yet, a service.
     */
    public void initPortType(WsdlPortType portType, String address, WsdlBindingInitializer initializer) {
        initMessages(portType);
        initPortAndService(portType, address, initializer);
    }

    public void initPortType(WsdlPortType portType, String address) {
        initMessages(portType);
        initPortAndService(portType, address);
    }

    /**
     * Both element lookups pass to the schemas, which must have been set first.
     */
    public XsdElement getElement(String namespace, String name) {
        return getSchemas().getXsdElement(namespace, name);
    }

    public XsdElement getElement(QName qName) {
        return getSchemas().getXsdElement(qName);
    }

    /**
     * Returns the first operation that any port type, in list order, maps to the element. The port
     * types must have been set.
     */
    public WsdlOperation getOperationForElement(XsdElement element) {
        for (WsdlPortType portType : getPortTypes()) {
            WsdlOperation operation = portType.getOperationForElement(element);
            if (operation != null) {
                return operation;
            }
        }
        return null;

    }
}
