/*
 * Reads SOAP 1.1 or 1.2 extension elements of a WSDL binding into the model. parseBinding builds
 * the WsdlSoap, and that object's namespace is then used to find the soap:operation, body, header
 * and address children. parseOperation, parseParam and parseAddress therefore need the imp that
 * parseBinding returned. Style and use values that are absent or unknown leave the matching field
 * null.
 */
package net.galnenia.nest.ws.wsdl;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.soap.SoapStyle;
import net.galnenia.nest.ws.soap.SoapUse;

import org.w3c.dom.Element;

public class WsdlSoapParser implements WsdlBindingImpParser
{
	@Override
	public WsdlBindingImp parseBinding(Element e) {
		WsdlSoap soap = new WsdlSoap();
		// The version comes from the element's namespace: the SOAP 1.2 binding namespace gives
		// "1.2" and any other gives "1.1".
		if("http://schemas.xmlsoap.org/wsdl/soap12/".equals(e.getNamespaceURI()))
			soap.setVersion("1.2");
		else
			soap.setVersion("1.1");
		// DOM getAttribute returns an empty string for a missing attribute, so without a transport
		// attribute the WsdlSoap default is replaced by an empty string.
		soap.setTransport(e.getAttribute("transport"));
		String style = e.getAttribute("style");
		if(!StringUtils.isEmpty(style)){
			try{
				// valueOf matches constant names exactly. Any other value throws, the exception is
				// swallowed, and the style stays null.
				soap.setStyle(SoapStyle.valueOf(style));
			}catch(IllegalArgumentException ex){ }
		}
		return soap;
	}
	@Override
	public WsdlBindingOperationImp parseOperation(Element e, WsdlBindingImp imp){
		Element s = XmlUtils.getChildElement(e, imp.getNamespace(), "operation");
		if(s != null){
			WsdlSoapOperation operation = new WsdlSoapOperation();
			operation.setSoapAction(s.getAttribute("soapAction"));
			String style = s.getAttribute("style");
			if(!StringUtils.isEmpty(style)){
				try{
					operation.setStyle(SoapStyle.valueOf(style));
				}catch(IllegalArgumentException ex){ }
			}
			return operation;
		}
		// Gives null when there is no operation child in the binding's namespace.
		return null;
	}

	@Override
	public WsdlBindingParamImp parseParam(Element e, WsdlBindingImp imp){
		// A param is returned even when neither a body nor a header is present.
		WsdlSoapParam param = new WsdlSoapParam();
		Element bodyElement = XmlUtils.getChildElement(e, imp.getNamespace(), "body");
		if(bodyElement != null){
			WsdlSoapBody body = new WsdlSoapBody();
			parsePart(bodyElement, body);
			String parts = bodyElement.getAttribute("parts");
			if(!StringUtils.isEmpty(parts))
				body.setParts(parts.split(" "));
			param.setBody(body);
		}
		Element headerElement = XmlUtils.getChildElement(e, imp.getNamespace(), "header");
		if(headerElement != null){
			WsdlSoapHeader header = new WsdlSoapHeader();
			parseHeaderBase(headerElement, header);
			// The headerfault is looked up inside the header element, not beside it.
			Element headerFaultElement = XmlUtils.getChildElement(headerElement, imp.getNamespace(), "headerfault");
			if(headerFaultElement != null){
				WsdlSoapHeaderFault fault = new WsdlSoapHeaderFault();
				parseHeaderBase(headerFaultElement, fault);
				header.setFault(fault);
			}
			param.setHeader(header);
		}
		return param;
	}

	private void parseHeaderBase(Element element, WsdlSoapHeaderBase base){
		parsePart(element, base);
		String part = element.getAttribute("part");
		if(!StringUtils.isEmpty(part))
			base.setPart(part);
		String qName = element.getAttribute("message");
		if(!StringUtils.isEmpty(qName))
			base.setMessage(XmlUtils.getQName(qName, element));
	}

	private void parsePart(Element e, WsdlSoapPart part){
		String use = e.getAttribute("use");
		if(!StringUtils.isEmpty(use)){
			try{
				part.setUse(SoapUse.valueOf(use));
			}catch(IllegalArgumentException ex){}
		}
		String encoding = e.getAttribute("encodingStyle");
		if(!StringUtils.isEmpty(encoding))
			part.setEncodingStyle(encoding);
		String namespace = e.getAttribute("namespace");
		if(!StringUtils.isEmpty(namespace))
			part.setNamespace(namespace);
	}
	@Override
	public String parseAddress(Element e, WsdlBindingImp imp){
		Element s = XmlUtils.getChildElement(e, imp.getNamespace(), "address");
		// Null when there is no address child in the binding's namespace; a missing location
		// attribute gives an empty string.
		return s != null ? s.getAttribute("location") : null;
	}
}
