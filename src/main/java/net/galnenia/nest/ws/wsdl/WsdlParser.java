/*
 * Parses a WSDL 1.1 document into the Wsdl model held by this parser instance. The top-level
 * sections are read in a fixed order: imports, types, messages, portTypes, bindings, then
 * services. Each later section resolves qualified names against objects added earlier. Parts look
 * up schema elements and types, operation params look up messages, bindings look up port types,
 * and ports look up bindings. Binding, operation, param and address extensions are handed to a
 * parser chosen by the namespace of the extension binding element.
 */
package net.galnenia.nest.ws.wsdl;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Processor;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.ImportUtils;
import net.galnenia.nest.ws.xsd.Schemas;
import net.galnenia.nest.ws.xsd.XsdParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WSDL 1.1
 *
 */
public class WsdlParser {

    /* 扩展解析工具 */
    private static final Map<String, WsdlBindingImpParser> bindingImpParsers = new HashMap<>();

    static {
        // One SOAP parser instance serves both the SOAP 1.1 and the SOAP 1.2 namespaces.
        WsdlSoapParser soapParser = new WsdlSoapParser();
        bindingImpParsers.put("http://schemas.xmlsoap.org/wsdl/soap/", soapParser);
        bindingImpParsers.put("http://schemas.xmlsoap.org/wsdl/soap12/", soapParser);

        WsdlHttpParser httpParser = new WsdlHttpParser();
        // Filled once for all instances; a binding in any other namespace gets no extension, and
        // its ports get no address.
        bindingImpParsers.put("http://schemas.xmlsoap.org/wsdl/http/", httpParser);
    }

    /* 要解析的WSDL */
    private Wsdl wsdl = new Wsdl();
    /**
     * Created on the first types element and then reused, so several types sections add into the
     * same Schemas.
     */
    private XsdParser xsdParser = null;

    /**
     * Base location for resolving relative imports and schema locations; the URL overloads set it,
     * and parsing a Document or Element directly leaves it unchanged.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Wsdl getWsdl() {
        return wsdl;
    }

    public void parseWsdl(String url) throws Exception {
        parseWsdl(IOUtils.getURL(url, Wsdl.class));
    }

    public void parseWsdl(URL url) throws Exception {
        // Recorded before reading, so imports and schemas met during parsing resolve against this
        // document's location.
        setUrl(url.toString());

        InputStream in = url.openStream();
        try {
            Document document = XmlUtils.createDocument(in);
            parseWsdl(document);

        } finally {
            // The stream is closed even when building or parsing the document throws.
            IOUtils.close(in);
        }

    }

    public void parseWsdl(Document documents) {
        parseWsdl(documents.getDocumentElement());
    }

    public void parseWsdl(Element documentElement) {
        String name = documentElement.getAttribute("name");
        // An empty name keeps any name already set, whereas targetNamespace is always overwritten,
        // possibly with an empty string.
        if (!StringUtils.isEmpty(name)) {
            this.wsdl.setName(name);
        }
        wsdl.setTargetNamespace(documentElement.getAttribute("targetNamespace"));

        // import
        eachWsdlChildElements(documentElement, "import", this::parseImport);

        // types
        eachWsdlChildElements(documentElement, "types", this::parseTypes);

        // message
        eachWsdlChildElements(documentElement, "message", this::parseMessage);

        // portType
        eachWsdlChildElements(documentElement, "portType", this::parsePortType);

        // binding
        eachWsdlChildElements(documentElement, "binding", this::parseBinding);

        // service
        eachWsdlChildElements(documentElement, "service", this::parseService);
    }

    public void eachWsdlChildElements(Element parent, String tag, Processor<Element> processor) {
        // Only children in the WSDL 1.1 namespace with the given local name reach the processor,
        // in document order.
        XmlUtils.eachChildElement(parent, "http://schemas.xmlsoap.org/wsdl/", tag, processor);
    }

    /**
     * 解析types
     *
     * @param types <types>
     */
    protected void parseTypes(Element types) {
        if (xsdParser == null) {
            Schemas schemas = wsdl.getSchemas();
            // Schemas may already exist from an earlier import, so they are extended rather than
            // replaced.
            if (schemas == null) {
                wsdl.setSchemas(schemas = new Schemas());
            }
            xsdParser = new XsdParser(schemas);
            // Passing this document's URL lets schema imports resolve relative to the WSDL.
            xsdParser.setUrl(this.url);
        }
        xsdParser.parseSchemas(types);
    }

    /**
     * 解析 message
     *
     * @param message <message>
     */
    protected void parseMessage(Element message) {
        WsdlMessage wsdlMessage = new WsdlMessage();
        wsdlMessage.setName(message.getAttribute("name"));

        // parts
        eachWsdlChildElements(message, "part", partEle -> {
            WsdlPart part = parsePart(partEle);
            wsdlMessage.addPart(part);
        });

        wsdl.addMessage(wsdlMessage);
    }

    /**
     * 解析message.part
     *
     * @param part <part name="body" element="tns:stop" />
     */
    protected WsdlPart parsePart(Element part) {
        WsdlPart wsdlPart = new WsdlPart();

        wsdlPart.setName(part.getAttribute("name"));

        String element = part.getAttribute("element");
        if (!StringUtils.isEmpty(element)) {
            // wsdl.getSchemas() is called without a check, so a part with an element or type needs
            // a types section or an imported schema processed before it. A value such as
            // "tns:stop" is resolved using the namespace declarations in scope at the part.
            wsdlPart.setElement(wsdl.getSchemas().getXsdElement(XmlUtils.getQName(element, part)));
        }

        // A part may carry both element and type; each is looked up and stored on its own.
        String type = part.getAttribute("type");
        if (!StringUtils.isEmpty(type)) {
            wsdlPart.setType(wsdl.getSchemas().getXsdType(XmlUtils.getQName(type, part)));
        }

        return wsdlPart;
    }

    /**
     * 解析 portType
     *
     * @param portType <portType>
     */
    protected void parsePortType(Element portType) {
        WsdlPortType wsdlPortType = new WsdlPortType();
        wsdlPortType.setName(portType.getAttribute("name"));
        // Registered before its operations are parsed; addOperation gives each operation the port
        // type's namespace when the operation has none.
        wsdl.addPortType(wsdlPortType);

        eachWsdlChildElements(portType, "operation", operation -> {
            WsdlOperation wsdlOperation = parseOperation(operation);
            wsdlPortType.addOperation(wsdlOperation);
        });
    }

    /**
     * 解析 operation
     *
     * @param operation <operation name="?">
     */
    protected WsdlOperation parseOperation(Element operation) {
        WsdlOperation wsdlOperation = new WsdlOperation();
        wsdlOperation.setName(operation.getAttribute("name"));

        String parameterOrder = operation.getAttribute("parameterOrder"); // 参数顺序
        if (!StringUtils.isEmpty(parameterOrder)) {
            // Splits on single spaces: "a b" gives {"a", "b"}, while "a  b" also yields an empty
            // entry between them.
            wsdlOperation.setParameterOrder(parameterOrder.split(" "));
        }

        XmlUtils.eachChildElement(operation, ele -> {
            // Children in other namespaces and unknown local names are ignored. A second input or
            // output replaces the first, while faults accumulate.
            if (!"http://schemas.xmlsoap.org/wsdl/".equals(ele.getNamespaceURI())) {
                return;
            }
            String nodeName = ele.getLocalName();
            switch (nodeName) {
                case "input":
                    wsdlOperation.setInput(parseParam(ele));
                    break;
                case "output":
                    wsdlOperation.setOutput(parseParam(ele));
                    break;
                case "fault":
                    wsdlOperation.addFault(parseParam(ele));
                    break;
            }
        });

        return wsdlOperation;
    }

    /**
     * operation 参数解析，包括input,output,fault
     *
     * @param operationParam <input>,<output>,<fault>
     */
    protected WsdlParam parseParam(Element operationParam) {
        WsdlParam wsdlParam = new WsdlParam();

        String name = operationParam.getAttribute("name");
        if (!StringUtils.isEmpty(name)) {
            wsdlParam.setName(name);
        }

        // Messages are parsed before port types, so this QName lookup can see every message of
        // this document and of documents imported into it.
        wsdlParam.setMessage(wsdl.getMessage(XmlUtils.getQName(operationParam.getAttribute("message"), operationParam)));

        return wsdlParam;
    }

    /**
     * 解析binding
     *
     * @param binding <binding>
     */
    protected void parseBinding(Element binding) {
        WsdlBinding wsdlBinding = new WsdlBinding();
        wsdlBinding.setName(binding.getAttribute("name"));
        // Port types are registered before bindings, so the type attribute can be resolved here.
        wsdlBinding.setType(wsdl.getPortType(XmlUtils.getQName(binding.getAttribute("type"), binding)));
        wsdl.addBinding(wsdlBinding);

        // Binding扩展实现
        WsdlBindingImpParser impParser = null;
        // The extension element is found by local name alone, in any namespace; its namespace then
        // selects the parser and is stored for parsePort.
        Element bindingImp = XmlUtils.getChildElementByLocalName(binding, "binding");
        if (bindingImp != null) {
            String namespace = bindingImp.getNamespaceURI();
            wsdlBinding.setImpNamespace(namespace);

            impParser = bindingImpParsers.get(bindingImp.getNamespaceURI());
            if (impParser != null) {
                // 如果存在支持的扩展，则进行扩展解析
                WsdlBindingImp wsdlBindingImp = impParser.parseBinding(bindingImp);
                if (wsdlBindingImp != null) {
                    wsdlBinding.setImp(wsdlBindingImp);
                }
            }
        }
        // Copied into an effectively final local so the lambda below can capture it.
        WsdlBindingImpParser finalImpParser = impParser;

        // 各个节点解析
        XmlUtils.eachChildElement(binding, ele -> {
            String namespaceUri = ele.getNamespaceURI();
            String nodeName = ele.getLocalName();

            if ("http://schemas.xmlsoap.org/wsdl/".equals(namespaceUri)
                    && "operation".equals(nodeName)) {  // operation
                // getImp() is null when no parser matched or the parser returned null, and that
                // null is what the operation and param parsers receive.
                WsdlBindingOperation operation = parseBindingOperation(ele, finalImpParser, wsdlBinding.getImp());
                wsdlBinding.addOperation(operation);
            }
        });
    }

    /**
     * 解析binding下的operation节点
     *
     * @param operation <operation>
     */
    protected WsdlBindingOperation parseBindingOperation(Element operation, WsdlBindingImpParser impParser, WsdlBindingImp bindingImp) {
        WsdlBindingOperation wsdlBindingOperation = new WsdlBindingOperation();
        wsdlBindingOperation.setName(operation.getAttribute("name"));

        // operation扩展实现
        if (impParser != null) {
            // Without an extension parser the operation keeps no extension, but its input, output
            // and fault children are still parsed below.
            WsdlBindingOperationImp wsdlBindingOperationImp = impParser.parseOperation(operation, bindingImp);
            if (wsdlBindingOperationImp != null) {
                wsdlBindingOperation.setImp(wsdlBindingOperationImp);
            }
        }

        XmlUtils.eachChildElement(operation, childEle -> {
            String namespaceUri = childEle.getNamespaceURI();
            String nodeName = childEle.getLocalName();
            if (!"http://schemas.xmlsoap.org/wsdl/".equals(namespaceUri)) {
                return;
            }
            switch (nodeName) {
                case "input":
                    wsdlBindingOperation.setInput(parseBindingParam(childEle, impParser, bindingImp));
                    break;
                case "output":
                    wsdlBindingOperation.setOutput(parseBindingParam(childEle, impParser, bindingImp));
                    break;
                case "fault":
                    wsdlBindingOperation.addFault(parseBindingParam(childEle, impParser, bindingImp));
                    break;
            }
        });

        return wsdlBindingOperation;
    }

    /**
     * 解析 binding.operation 下的 input,output,fault
     *
     * @param bindParam <input>,<output>,<fault>
     */
    protected WsdlBindingParam parseBindingParam(Element bindParam, WsdlBindingImpParser impParser, WsdlBindingImp bindingImp) {
        WsdlBindingParam wsdlBindingParam = new WsdlBindingParam();

        String name = bindParam.getAttribute("name");
        // Only non-empty names are stored, so an unnamed input or output keeps the default name.
        if (!StringUtils.isEmpty(name)) {
            wsdlBindingParam.setName(name);
        }

        if (impParser != null) {
            WsdlBindingParamImp paramImp = impParser.parseParam(bindParam, bindingImp);
            if (paramImp != null) {
                wsdlBindingParam.setImp(paramImp);
            }
        }

        return wsdlBindingParam;
    }

    /**
     * 解析服务 service
     *
     * @param service <service name="?">
     */
    protected void parseService(Element service) {
        WsdlService wsdlService = new WsdlService();
        wsdlService.setName(service.getAttribute("name"));
        eachWsdlChildElements(service, "port", portNode -> {
            WsdlPort port = parsePort(portNode);
            wsdlService.addPort(port);
        });
        wsdl.addService(wsdlService);
    }

    /**
     * 解析服务端口<port>
     */
    protected WsdlPort parsePort(Element port) {
        // Bindings are parsed before services, so the binding reference can be resolved against
        // them here.
        WsdlBinding binding = wsdl.getBinding(XmlUtils.getQName(port.getAttribute("binding"), port));

        WsdlPort wsdlPort = new WsdlPort();
        wsdlPort.setName(port.getAttribute("name"));
        wsdlPort.setBinding(binding);

        // 服务接口地址
        WsdlBindingImpParser impParser = bindingImpParsers.get(binding.getImpNamespace());
        if (impParser != null) {
            wsdlPort.setAddress(impParser.parseAddress(port, binding.getImp()));
        }

        return wsdlPort;
    }


    /**
     * 解析引入
     *
     * @param wsdlImport <import namespace="xxx" location="yyy" />
     */
    protected void parseImport(Element wsdlImport) {
        String namespace = wsdlImport.getAttribute("namespace");
        // An import lacking a namespace or a location is skipped without any error.
        if (StringUtils.isEmpty(namespace)) {
            return; //没有namespace
        }

        String url = wsdlImport.getAttribute("location");
        if (StringUtils.isEmpty(url)) {
            return; // 没有引入地址
        }

        // Resolves the location relative to this document's URL, so "types.wsdl" is taken next to
        // the importing file.
        url = ImportUtils.getUrl(url, this.url);

        try {
            // Wsdls.getWsdl loads the imported document, which is then recorded as an import of
            // this one.
            Wsdl referenceWsdl = Wsdls.getWsdl(url);

            wsdl.addImport(referenceWsdl);

            Schemas referenceSchemas = referenceWsdl.getSchemas();
            if (referenceSchemas != null) {
                Schemas schemas = wsdl.getSchemas();
                if (schemas == null) {
                    wsdl.setSchemas(schemas = new Schemas());
                }
                // Appending the imported schema list lets parts parsed later resolve elements and
                // types declared in the imported document.
                schemas.getSchemas().addAll(referenceSchemas.getSchemas());
            }
        } catch (Exception e) {
            ExceptionUtils.wrapException(e);
        }
    }
}
