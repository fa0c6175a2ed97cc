/*
 * Handles one SOAP request against a WSDL-described service. It finds the WSDL operation named by
 * the first child of soap:Body and maps it to a Java method. It parses the body, and the SOAP
 * header when an interceptor accepts the method, into arguments, calls the method reflectively and
 * serializes the return value into a new SOAP envelope. Any exception along the way becomes a
 * soap:Fault body instead. While the call runs, a WsdlSoapInvokeContext wrapping the request,
 * response and this object is published through HttpRequestLocal, and the finished envelope is
 * written to the response as UTF-8 text/xml.
 */
package net.galnenia.nest.ws;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.HttpRequestLocal;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.soap.SoapFault;
import net.galnenia.nest.ws.soap.SoapUtils;
import net.galnenia.nest.ws.wsdl.Wsdl;
import net.galnenia.nest.ws.wsdl.WsdlBinding;
import net.galnenia.nest.ws.wsdl.WsdlBindingOperation;
import net.galnenia.nest.ws.wsdl.WsdlBindingParam;
import net.galnenia.nest.ws.wsdl.WsdlMessage;
import net.galnenia.nest.ws.wsdl.WsdlOperation;
import net.galnenia.nest.ws.wsdl.WsdlParam;
import net.galnenia.nest.ws.wsdl.WsdlPart;
import net.galnenia.nest.ws.wsdl.WsdlPortType;
import net.galnenia.nest.ws.wsdl.WsdlSoap;
import net.galnenia.nest.ws.wsdl.WsdlSoapBody;
import net.galnenia.nest.ws.wsdl.WsdlSoapHeader;
import net.galnenia.nest.ws.wsdl.WsdlSoapParam;
import net.galnenia.nest.ws.xsd.ComplexType;
import net.galnenia.nest.ws.xsd.Schema;
import net.galnenia.nest.ws.xsd.XsdBeanParser;
import net.galnenia.nest.ws.xsd.XsdBeanSerializer;
import net.galnenia.nest.ws.xsd.XsdElement;
import net.galnenia.nest.ws.xsd.XsdElementBase;
import net.galnenia.nest.ws.xsd.XsdElementList;
import net.galnenia.nest.ws.xsd.XsdElements;
import net.galnenia.nest.ws.xsd.XsdLinkType;
import net.galnenia.nest.ws.xsd.XsdType;
import net.galnenia.nest.ws.xsd.Xsds;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WsdlSoapInvoke {
	private WsService service;
	/**
	 * The parsed request; the raw bytes below are what the request context exposes as its input.
	 */
	private Document inputDocument;
	private byte[] inputBytes;
	/**
	 * Created lazily by serializeBody or serializeHeader, so a header and a body written later end
	 * up in the same envelope.
	 */
	private Document outputDocument;
	private byte[] outputBytes;

	private WsdlOperation operation;
	private WebServiceInterceptor interceptor;

	/**
	 * Cached by getBindingOperation after the first successful lookup.
	 */
	private WsdlBindingOperation bindingOperation;
	private Method method;

	/**
	 * Set only when an accepting interceptor asks for an input header and the binding declares a
	 * header part backed by an element.
	 */
	private Object header;
	private Object obj;
	private Object[] args;
	private Object result;
	/**
	 * The unwrapped exception of a failed call, kept so the interceptor's afterCall can see it.
	 */
	private Throwable error;

	private XsdBeanParser parser;
	private XsdBeanSerializer serializer;

	public WsService getService() {
		return service;
	}

	public WsdlOperation getOperation() {
		return operation;
	}

	public Class<?> getType() {
		return service.getType();
	}

	public Document getInputDocument() {
		return inputDocument;
	}

	public byte[] getInputBytes() {
		return inputBytes;
	}

	public Document getOutputDocument() {
		return outputDocument;
	}

	public byte[] getOutputBytes() {
		return outputBytes;
	}

	public WebServiceInterceptor getInterceptor() {
		return interceptor;
	}

	public Method getMethod() {
		return method;
	}

	public Object getHeader() {
		return header;
	}

	public Object getObj() {
		return obj;
	}

	public Object[] getArgs() {
		return args;
	}

	public Object getResult() {
		return result;
	}

	public Throwable getError() {
		return error;
	}

	public void invoke(WsService service, Document document, byte[] bytes,
					   HttpServletRequest request, HttpServletResponse response) throws Exception {
		// These fields must be set before the context is built, because the WsdlSoapInvokeContext
		// constructor reads getInputBytes.
		this.service = service;
		inputDocument = document;
		inputBytes = bytes;

		try {
			HttpRequestLocal.set(new WsdlSoapInvokeContext(request, response, this));
			try {
				invoke();
			} catch (Throwable ex) {
				// The service method's own exception, not the InvocationTargetException around it.
				ex = ExceptionUtils.getRealException(ex);
				// Recorded before the fault is built so afterCall can inspect it.
				error = ex;
				ExceptionUtils.logException(ex);
				SoapFault fault = null;
				if (ex instanceof WsException)
					fault = ((WsException) ex).getFault();
				// A WsException may carry its own fault; otherwise a generic envelope-namespace
				// faultcode with the exception message is used.
				if (fault == null) {
					fault = new SoapFault();
					fault.setFaultcode(new QName("http://schemas.xmlsoap.org/soap/envelope/", "error"));
					fault.setFaultstring(ex.getMessage());
				}
				serializeFault(fault);
			}

			outputBytes = XmlUtils.saveDocument(outputDocument, "UTF-8");
			// afterCall runs once the bytes are final, and its exceptions are only logged so they
			// cannot change the response.
			if (interceptor != null) {
				try {
					interceptor.afterCall(this);
				} catch (Throwable ex) {
					ExceptionUtils.logException(ex);
				}
			}
		} finally {
			// Removed in finally so the context never stays on the thread after this request.
			HttpRequestLocal.remove();
		}
		// Writing happens after the context is removed; write errors are logged and the stream is
		// closed either way.
		OutputStream out = response.getOutputStream();
		try {
			response.setContentType("text/xml");
			response.setContentLength(outputBytes.length);
			out.write(outputBytes);
			out.flush();
		} catch (Exception ex) {
			ExceptionUtils.logException(ex);
		} finally {
			IOUtils.close(out);
		}
	}

	private void invoke() throws Exception {
		Element envelopeElement = inputDocument.getDocumentElement();
		if (!"Envelope".equals(envelopeElement.getLocalName()))
			throw new WsException("root must be soap:Envelope");

		Element bodyElement = SoapUtils.getSoapBodyElement(envelopeElement);
		if (bodyElement == null)
			throw new WsException("missing soap:Body");

		// The first element child of Body names the call; its namespace and local name are the
		// lookup key for the operation.
		Element bodyCallElement = XmlUtils.getFirstChildElement(bodyElement);
		String targetNamespace = bodyCallElement.getNamespaceURI();
		String localName = bodyCallElement.getLocalName();

		Wsdl wsdl = service.getWsdl();
		operation = getOperation(wsdl, targetNamespace, localName);
		if (operation == null)
			throw new WsException("no operation for {" + targetNamespace + "}" + localName);

		Class<?> type = service.getType();
		method = service.getMethod(operation);

		interceptor = service.getInterceptor();
		// An interceptor that does not accept this class and method is dropped, which also skips
		// header parsing, header output and afterCall.
		if (interceptor != null && !interceptor.accept(type, method))
			interceptor = null;

		if (interceptor != null) {
			// The header is parsed before beforeCall so the interceptor can read it through
			// getHeader.
			parseHeader();
			interceptor.beforeCall(this);
		}

		Type[] methodArgsType = method.getGenericParameterTypes();
		// Sized by the Java parameters, not the WSDL; any slot parseArgs does not fill is passed
		// as null.
		args = new Object[methodArgsType.length];
		if (methodArgsType.length > 0) {
			WsdlParam input = operation.getInput();
			if (input != null) {
				WsdlMessage inputMessage = input.getMessage();
				if (inputMessage != null) {
					parseArgs(bodyCallElement, inputMessage, methodArgsType, args);
				}
			}
		}

		// A configured instance is preferred; otherwise a new instance is made through the
		// no-argument constructor for this request.
		obj = SystemConfig.getInstance().get(type,true);
		if (obj == null)
            obj = type.newInstance();
		result = method.invoke(obj, args);

		// Done after the call so the interceptor's getOutputHeader can read the result from this
		// object.
		if (interceptor != null)
			serializeHeader();
		WsdlMessage outputMessage = null;
		WsdlParam output = operation.getOutput();
		if (output != null)
			outputMessage = output.getMessage();
		serializeReturn(outputMessage, result);
	}

	/**
	 * First tries the wrapped form: a global element of complex type that the WSDL maps to an
	 * operation. Failing that, when the namespace is empty or the WSDL target namespace, it
	 * searches port types by operation name. For example, a body element {tns}add with no global
	 * element add matches operation add whose input parts are typed, not element-based.
	 */
	private static WsdlOperation getOperation(Wsdl wsdl, String targetNamespace, String localName) {
		XsdElement element = wsdl.getElement(targetNamespace, localName);
		if (element != null) {
			XsdType type = element.getType();
			if (type instanceof XsdLinkType)
				type = ((XsdLinkType) type).getRealType();
			if (type instanceof ComplexType) {
				WsdlOperation operation = wsdl.getOperationForElement(element);
				if (operation != null)
					return operation;
			}
		}
		if (StringUtils.isEmpty(targetNamespace) || targetNamespace.equals(wsdl.getTargetNamespace())) {
			for (WsdlPortType portType : wsdl.getPortTypes()) {
				WsdlOperation operation = portType.getOperation(localName);
				if (operation == null)
					continue;
				WsdlParam input = operation.getInput();
				if (input == null)
					return operation;
				WsdlMessage message = input.getMessage();
				// An operation whose input parts reference elements is not taken here; the search
				// moves on to the next port type.
				if (message != null && !CollectionUtils.all(message.getParts(), p -> p.getElement() == null))
					continue;
				return operation;
			}
		}
		return null;
	}

	/**
	 * Each missing link (no header type, binding input, header part or element) returns early and
	 * leaves header null.
	 */
	private void parseHeader() throws Exception {
		Class<?> headerType = interceptor.getInputHeaderType(service.getType(), method);
		if (headerType == null) return;

		WsdlBindingParam requestBindingParam = getBindingOperation().getInput();
		if (requestBindingParam == null) return;

		WsdlPart wsdlPart = requestBindingParam.getHeaderPart(service.getWsdl());
		if (wsdlPart == null) return;

		XsdElement headerElement = wsdlPart.getElement();
		if (headerElement == null) return;

		Element rootElement = SoapUtils.getSoapHeaderElement(inputDocument);
		// The header content is matched by the header element's local name among the children of
		// soap:Header.
		Element headerContentElement = XmlUtils.getChildElementByLocalName(rootElement, headerElement.getName());
		header = getParser().parse(headerContentElement, headerElement.getType(), headerType);
	}

	/**
	 * A single part backed by an element is treated as a wrapper whose complex type's children are
	 * the arguments; otherwise each part is one argument named after the part.
	 */
	private void parseArgs(Element bodyCallElement, WsdlMessage inputMessage, Type[] methodArgsType, Object[] args)
			throws Exception {
		List<WsdlPart> parts = inputMessage.getParts();
		if (parts == null || parts.isEmpty()) return;

		List<XsdElementBase> elements = null;
		if (parts.size() == 1) {
			XsdElement element = parts.get(0).getElement();
			if (element != null) {
				XsdType elementType = element.getType();
				if (elementType instanceof XsdLinkType)
					elementType = ((XsdLinkType) elementType).getRealType();
				ComplexType complexType = (ComplexType)elementType;
				elements = complexType.getElements().getElementList().getElements();
				if (elements == null || elements.isEmpty())
					return;
			}
		}

		// Only the lesser of the WSDL count and the Java parameter count is parsed. For example, a
		// wrapper with 3 children and a 2-parameter method parses the first two; a 3-parameter
		// method with a 2-part message leaves the third null.
		int size = (elements != null ? elements.size() : parts.size());
		if (methodArgsType.length < size)
			size = methodArgsType.length;

		Class<?> clazz = service.getType();
		XsdBeanParser parser = getParser();
		for (int i = 0; i < size; i++) {
			String name;
			XsdType type;
			if (elements == null) {
				WsdlPart part = parts.get(i);
				name = part.getName();
				type = part.getType();
			} else {
				XsdElement element = (XsdElement) elements.get(i);
				name = element.getName();
				type = element.getType();
			}
			// Matched by local name, so the child's namespace is ignored; a missing child leaves
			// that argument null.
			Element contentElement = XmlUtils.getChildElementByLocalName(bodyCallElement, name);
			if (contentElement != null) {
				// The target Java type is the generic parameter type resolved against the service
				// class.
				args[i] = parser.parse(contentElement, type, BeanUtils.getRealType(methodArgsType[i], clazz));
			}
		}
	}

	/**
	 * Nothing is written when there is no output message, the method is void, the result is null
	 * or the message has no parts; only the first part is used.
	 */
	private void serializeReturn(WsdlMessage message, Object result) throws Exception {
		if (message == null) return;

		Type returnType = method.getGenericReturnType();
		if (returnType == void.class || result == null) return;

		List<WsdlPart> parts = message.getParts();
		if (parts == null || parts.isEmpty()) return;

		String name;
		String targetNamespace;
		XsdType type;

		WsdlPart part = parts.get(0);
		XsdElement element = part.getElement();
		if (element != null) {
			name = element.getName();
			targetNamespace = element.getTargetNamespace();
			type = element.getType();

			// For an anonymous wrapper type, the result is placed under the wrapper's child. For
			// example, wrapper addResponse with one child return (maxOccurs 1) and result 5
			// becomes the map {return=5}, giving addResponse/return = 5. A wrapper with no
			// children gets an empty map and the result is dropped. A repeating child keeps the
			// result as is.
			if (type instanceof ComplexType && StringUtils.isEmpty(type.getName())) {
				ComplexType complexType = (ComplexType) type;
				XsdElements elements = complexType.getElements();
				if (elements == null) {
					result = Collections.<String,Object>emptyMap();
				} else if (elements instanceof XsdElementList) {
					List<XsdElementBase> _elements = ((XsdElementList) elements).getElements();
					if (_elements == null || _elements.isEmpty()) {
						result = Collections.<String,Object>emptyMap();
					} else if (_elements.size() == 1) {
						XsdElement _element = (XsdElement)_elements.get(0);
						if (_element.getMaxOccurs() == 1)
							result = Collections.singletonMap(_element.getName(), result);
					}
				}
			}
		} else {
			// A type-based part is written as an element named after the part in the WSDL target
			// namespace.
			name = part.getName();
			targetNamespace = service.getWsdl().getTargetNamespace();
			type = part.getType();
		}

		// The encoding style comes from the soap:body of the binding's output, if declared.
		String encodingStyle = null;
		WsdlBindingParam outputBindingParam = getBindingOperation().getOutput();
		WsdlSoapParam soapParam = (WsdlSoapParam) outputBindingParam.getImp();
		if (soapParam != null) {
			WsdlSoapBody soapBody = soapParam.getBody();
			if (soapBody != null)
				encodingStyle = soapBody.getEncodingStyle();
		}

		serializeBody(result, targetNamespace, name, type, encodingStyle);
	}

	/**
	 * The Fault element's type comes from the SOAP envelope schema known to Xsds, and the fault is
	 * written as a regular body.
	 */
	public void serializeFault(SoapFault fault) throws Exception {
		Schema schema = Xsds.getSchemaForNamespace("http://schemas.xmlsoap.org/soap/envelope/");
		XsdElement element = schema.getXsdObject("Fault", XsdElement.class);
		serializeBody(fault, "http://schemas.xmlsoap.org/soap/envelope/", "Fault", element.getType(), null);
	}

	public void serializeBody(Object result, String targetNamespace, String localName, XsdType type,
							  String encodingStyle) throws Exception {
		// The envelope is created before the null check, so even a null result leaves a document
		// to save.
		if (outputDocument == null)
			outputDocument = SoapUtils.creaetSoapDocument();
		if (result == null)
			return;

		Element bodyElement = SoapUtils.createSoapBodyElement(outputDocument);
		if (!StringUtils.isEmpty(encodingStyle) && !StringUtils.isEmpty(encodingStyle))
			XmlUtils.setAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle", encodingStyle,
					bodyElement);
		// The result element is added under Body in the given namespace, then filled by the
		// serializer using the schema type.
		Element resultElement = XmlUtils.appendElementNS(targetNamespace, localName, bodyElement);
		getSerializer().serialize(result, type, resultElement);
	}

	/**
	 * Mirrors parseHeader for the response; the interceptor supplies the header object, and
	 * nothing is written if any link or the object is missing.
	 */
	public void serializeHeader() throws Exception {
		Class<?> outputHeaderType = interceptor.getOutputHeaderType(service.getType(), method);
		if (outputHeaderType == null) return;

		WsdlBindingParam responseBindingParam = getBindingOperation().getOutput();
		if (responseBindingParam == null) return;

		WsdlPart wsdlPart = responseBindingParam.getHeaderPart(service.getWsdl());
		if (wsdlPart == null) return;

		XsdElement headerElement = wsdlPart.getElement();
		if (headerElement == null) return;

		Object result = interceptor.getOutputHeader(this);
		if (result == null) return;

		if (outputDocument == null)
			outputDocument = SoapUtils.creaetSoapDocument();

		Element rootElement = SoapUtils.createSoapHeaderElement(outputDocument);
		WsdlSoapParam soapParam = (WsdlSoapParam) responseBindingParam.getImp();
		if (soapParam != null) {
			WsdlSoapHeader soapHeader = soapParam.getHeader();
			if (soapHeader != null) {
				String encodingStyle = soapHeader.getEncodingStyle();
				if (!StringUtils.isEmpty(encodingStyle) && !StringUtils.isEmpty(encodingStyle))
					XmlUtils.setAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle",
							encodingStyle, rootElement);
			}
		}
		Element resultElement = XmlUtils
				.appendElementNS(headerElement.getTargetNamespace(), headerElement.getName(), rootElement);
		getSerializer().serialize(result, headerElement.getType(), resultElement);
	}

	/**
	 * Finds the port type holding the current operation, then the first binding of that port type
	 * with a SOAP implementation, and takes its operation of the same name. A failed lookup is not
	 * cached and is repeated on the next call.
	 */
	private WsdlBindingOperation getBindingOperation() {
		if (bindingOperation == null) {
			Wsdl wsdl = service.getWsdl();
			outer:
			for (WsdlPortType portType : wsdl.getPortTypes()) {
				for (WsdlOperation operation : portType.getOperations()) {
					// Compared by identity, since operation was resolved from this same Wsdl.
					if (operation == this.operation) {
						for (WsdlBinding binding : wsdl.getBindings()) {
							if (binding.getType() == portType && binding.getImp() instanceof WsdlSoap) {
								bindingOperation = binding.getOperation(this.operation.getName());
								break outer;
							}
						}
					}
				}
			}
		}
		return bindingOperation;
	}

	/**
	 * Built once per instance with the WSDL's schemas and shared by header and argument parsing.
	 */
	private XsdBeanParser getParser() {
		if (parser == null) {
			parser = new XsdBeanParser();
			parser.setSchemas(service.getWsdl().getSchemas());
		}
		return parser;
	}

	public XsdBeanSerializer getSerializer() {
		if (serializer == null) {
			serializer = new XsdBeanSerializer();
			serializer.setSchemas(service.getWsdl().getSchemas());
		}
		return serializer;
	}
}
