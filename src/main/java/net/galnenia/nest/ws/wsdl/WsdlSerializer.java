/*
 * Builds a WSDL 1.1 DOM document from a Wsdl model. serialize creates the definitions root and
 * declares namespace prefixes, then appends the types, message, portType, binding and service
 * sections in that order, each through a per-item method. Extension content such as soap:binding,
 * soap:operation, soap:body and soap:address is written by a WsdlBindingImpSerializer. That
 * serializer is looked up in a static map keyed by the binding implementation's class, and the one
 * found for a binding is passed down to its operations and params. Null lists in the model are
 * skipped rather than treated as errors.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.xsd.Schema;
import net.galnenia.nest.ws.xsd.Schemas;
import net.galnenia.nest.ws.xsd.XsdElement;
import net.galnenia.nest.ws.xsd.XsdSerializer;
import net.galnenia.nest.ws.xsd.XsdType;
import net.galnenia.nest.ws.xsd.Xsds;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WsdlSerializer
{
	/**
	 * Keyed by exact runtime class and filled once by the static block below. A subclass of
	 * WsdlSoap or WsdlHttp finds no entry, so its extension elements are not written.
	 */
	private static final Map<Class<? extends WsdlBindingImp>, WsdlBindingImpSerializer> bindingImpSerializers = new HashMap<Class<? extends WsdlBindingImp>, WsdlBindingImpSerializer>();
	public static Element appendWsdlElement(String nodeName, Element parent) {
		return XmlUtils.appendElementNS("http://schemas.xmlsoap.org/wsdl/", nodeName, parent);
	}
	public static Element createWsdlElement(String nodeName, Element parent) {
		return XmlUtils.createElementNS("http://schemas.xmlsoap.org/wsdl/", nodeName, parent);
	}
	static{
		// SOAP 1.1 and 1.2 share WsdlSoap and so share one serializer. serializeBinding and
		// serializePort both read this map, so another binding kind only needs an entry here.
		bindingImpSerializers.put(WsdlSoap.class, new WsdlSoapSerializer());
		bindingImpSerializers.put(WsdlHttp.class, new WsdlHttpSerializer());
	}
	public static final WsdlSerializer INSTANCE = new WsdlSerializer();

	/**
	 * When server is non-empty, it is prefixed to port addresses that start with a slash. Null or
	 * empty leaves every address as given.
	 */
	public Document serialize(Wsdl wsdl, String server)
	{
		Document doc;
		try {
			doc = XmlUtils.createDocument();
		}catch (Exception ex){
			// If wrapException returns instead of throwing, the caller gets null.
			ExceptionUtils.wrapException(ex);
			return null;
		}
		Element root = doc.createElementNS("http://schemas.xmlsoap.org/wsdl/", "definitions");
		root.setPrefix("wsdl");
		doc.appendChild(root);

		// Both namespaces are declared on the root before any section is written, because later
		// sections write prefixed references such as message and binding names.
		XmlUtils.getAndCreateNamespacePrefix("http://schemas.xmlsoap.org/wsdl/", root);
		String targetNamespace = wsdl.getTargetNamespace();
		XmlUtils.getAndCreateNamespacePrefix(targetNamespace, root, "tns");

		root.setAttribute("targetNamespace", targetNamespace);
		if(!StringUtils.isEmpty(wsdl.getName()))
			root.setAttribute("name", wsdl.getName());

		// Section order follows the WSDL 1.1 layout, and bindings must come after the portTypes
		// they reference.
		serializeTypes(wsdl.getSchemas(), root);
		serializeMessages(wsdl, root);
		serializePortTypes(wsdl, root);
		serializeBindings(wsdl, root);
		serializeServices(wsdl, root, server);
		return doc;
	}

	private void serializeTypes(Schemas schemas, Element root)
	{
		Element e = appendWsdlElement("types", root);
		XsdSerializer xsdSerializer = new XsdSerializer();
		xsdSerializer.setSchemas(schemas);
		for(Schema schema : schemas.getSchemas()){
			// A schema whose target namespace has a non-empty URL from Xsds.getUrl is left out;
			// only schemas without one are written inline under types.
			String url = Xsds.getUrl(schema.getTargetNamespace());
			if(StringUtils.isEmpty(url))
				xsdSerializer.serialize(schema, e);
		}
	}

	private void serializeMessages(Wsdl wsdl, Element root)
	{
		List<WsdlMessage> messages = wsdl.getMessages();
		if(messages == null)
			return;
		for(WsdlMessage message : messages)
			serializeMessage(message, root);
	}

	private void serializeMessage(WsdlMessage message, Element root){
		Element e = appendWsdlElement("message", root);
		e.setAttribute("name", message.getName());
		List<WsdlPart> parts = message.getParts();
		if(parts == null)
			return;
		for(WsdlPart part: parts){
			Element p = appendWsdlElement("part", e);
			p.setAttribute("name", part.getName());
			XsdElement xe = part.getElement();
			XsdType xt = part.getType();
			// A part may carry an element, a type, both or neither. Each one present becomes a
			// qualified name resolved against the message element.
			if(xe != null)
				p.setAttribute("element", XmlUtils.getFullName(xe.getTargetNamespace(), xe.getName(), e));
			if(xt != null)
				p.setAttribute("type", XmlUtils.getFullName(xt.getTargetNamespace(), xt.getName(), e));
		}
	}

	private void serializePortTypes(Wsdl wsdl, Element root){
		List<WsdlPortType> portTypes = wsdl.getPortTypes();
		if(portTypes == null)
			return;
		for(WsdlPortType portType : portTypes)
			serializePortType(portType, root);
	}
	private void serializePortType(WsdlPortType portType, Element root) {
		Element e = appendWsdlElement("portType", root);
		e.setAttribute("name", portType.getName());
		List<WsdlOperation> operations = portType.getOperations();
		if(operations == null)
			return;
		for(WsdlOperation operation : operations)
			serializeOperation(operation, e);
	}

	private void serializeOperation(WsdlOperation operation, Element root){
		Element e = appendWsdlElement("operation", root);
		e.setAttribute("name", operation.getName());
		// Input and output are each optional, since serializeParam writes nothing for null. Faults
		// follow them, one element each.
		serializeParam(operation.getInput(), "input", e);
		serializeParam(operation.getOutput(), "output", e);
		List<WsdlParam> faults = operation.getFaults();
		if(faults == null)
			return;
		for(WsdlParam fault: faults){
			serializeParam(fault, "fault", e);
		}
	}
	private void serializeParam(WsdlParam param, String type, Element root){
		if(param == null)
			return;
		Element e = appendWsdlElement(type, root);
		if(!StringUtils.isEmpty(param.getName()))
			e.setAttribute("name", param.getName());
		WsdlMessage message = param.getMessage();
		e.setAttribute("message", XmlUtils.getFullName(message.getNamespace(), message.getName(), root));
	}
	private void serializeBindings(Wsdl wsdl, Element root){
		List<WsdlBinding> bindings = wsdl.getBindings();
		if(bindings == null)
			return;
		for(WsdlBinding binding : bindings)
			serializeBinding(binding, root);
	}
	private void serializeBinding(WsdlBinding binding, Element root) {
		Element e = appendWsdlElement("binding", root);
		WsdlPortType type = binding.getType();
		e.setAttribute("name", binding.getName());
		e.setAttribute("type", XmlUtils.getFullName(type.getNamespace(), type.getName(), root));
		//<soap:binding style="document" transport="http://schemas.xmlsoap.org/soap/http"/>
		Element be = XmlUtils.appendElementNS(binding.getImpNamespace(), "binding", e);
		// The extension binding element above is appended in binding.getImpNamespace() even when
		// there is no imp. impSerializer stays null when there is no imp or its class is
		// unregistered, and it is still passed to every operation and param.
		WsdlBindingImp imp = binding.getImp();
		WsdlBindingImpSerializer impSerializer = null;
		if(imp != null){
			impSerializer = bindingImpSerializers.get(imp.getClass());
			if(impSerializer != null)
				impSerializer.serializeBinding(imp, be);
		}
		List<WsdlBindingOperation> operations = binding.getOperations();
		if(operations == null)
			return;
		for(WsdlBindingOperation operation : operations)
			serializeBindingOperation(operation, imp, impSerializer, e);
	}
	private void serializeBindingOperation(WsdlBindingOperation operation, WsdlBindingImp imp, WsdlBindingImpSerializer impSerializer, Element root){
		Element e = appendWsdlElement("operation", root);
		e.setAttribute("name", operation.getName());
		WsdlBindingOperationImp operationImp = operation.getImp();
		// The operation-level extension goes before input, output and fault, matching the order of
		// children in a WSDL binding operation.
		if(operationImp != null)
			impSerializer.serializeOperation(operationImp, imp, e);
		serializeBindingParam(operation.getInput(), "input", imp, impSerializer, e);
		serializeBindingParam(operation.getOutput(), "output", imp, impSerializer, e);
		List<WsdlBindingParam> faults = operation.getFaults();
		if(faults == null)
			return;
		for(WsdlBindingParam fault : faults)
			serializeBindingParam(fault, "fault", imp, impSerializer, e);
	}
	private void serializeBindingParam(WsdlBindingParam param, String type, WsdlBindingImp imp, WsdlBindingImpSerializer impSerializer, Element root){
		if(param == null)
			return;
		Element e = appendWsdlElement(type, root);
		if(!StringUtils.isEmpty(param.getName()))
			e.setAttribute("name", param.getName());
		// The param extension, such as soap:body, is written by the binding's serializer, which
		// also gets the binding-level imp as context.
		WsdlBindingParamImp paramImp = param.getImp();
		if(paramImp != null)
			impSerializer.serializeParam(paramImp, imp, e);
	}
	private void serializeServices(Wsdl wsdl, Element root, String server){
		List<WsdlService> services = wsdl.getServices();
		if(services == null)
			return;
		for(WsdlService service : services)
			serializeService(service, root, server);
	}
	private void serializeService(WsdlService service, Element root, String server) {
		Element e = appendWsdlElement("service", root);
		e.setAttribute("name", service.getName());
		List<WsdlPort> ports = service.getPorts();
		if(ports == null)
			return;
		for(WsdlPort port : ports)
			serializePort(port, e, server);
	}
	/**
	 * With no binding, the port's own name is used as the binding reference. Without a binding
	 * no address element is written.
	 */
	private void serializePort(WsdlPort port, Element root, String server) {
		Element e = appendWsdlElement("port", root);
		WsdlBinding binding = port.getBinding();
		e.setAttribute("name", port.getName());
		// the port refers to its binding by name
		String bindingName = binding != null ? binding.getName() : port.getName();
		// Qualified with the port's namespace. WsdlService.addPort fills that in from the service
		// when the port has none.
		e.setAttribute("binding", XmlUtils.getFullName(port.getNamespace(), bindingName, root));
		String address = port.getAddress();
		if(StringUtils.isEmpty(address))
			return;
		// Only addresses starting with a slash are prefixed, and a trailing slash on server is
		// dropped first. For example, server "base/" with address "/svc" gives "base/svc", not
		// "base//svc".
		if(!StringUtils.isEmpty(server) && address.startsWith("/")){
			if(server.endsWith("/"))
				server = server.substring(0, server.length() - 1);
			address = server + address;
		}
		// The address child is written only by a registered imp serializer. A binding whose imp
		// class is not in the map yields a port with no address.
		WsdlBindingImp imp = binding != null ? binding.getImp() : null;
		if(imp != null){
			WsdlBindingImpSerializer impSerializer = bindingImpSerializers.get(imp.getClass());
			if(impSerializer != null) {
				impSerializer.serializeAddress(address, imp, e);
			}
		}
	}
}
