/*
 * Writes SOAP binding details from the model into WSDL DOM elements. The binding's transport and
 * style go straight onto the element passed in. Operation, body, header, headerfault and address
 * are each added as a new child element in the binding's namespace. Header and headerfault share
 * serializeHeaderBase, which calls serializePart first for the use, encodingStyle and namespace
 * attributes.
 */
package net.galnenia.nest.ws.wsdl;

import javax.xml.namespace.QName;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;

public class WsdlSoapSerializer implements WsdlBindingImpSerializer
{
	@Override
	public void serializeBinding(WsdlBindingImp binding,Element bindingElement)
	{
		// Every binding passed here must be a WsdlSoap; any other WsdlBindingImp fails this cast.
		WsdlSoap bindingSoap=(WsdlSoap)binding;
		
		bindingElement.setAttribute("transport", bindingSoap.getTransport());
		
		if(bindingSoap.getStyle()!=null)
			bindingElement.setAttribute("style",bindingSoap.getStyle().name());
	}

	@Override
	public void serializeOperation(WsdlBindingOperationImp operation,WsdlBindingImp binding,Element operationElement)
	{
		final Element element=XmlUtils.appendElementNS(binding.getNamespace(),"operation",operationElement);
		final WsdlSoapOperation operationSoap=(WsdlSoapOperation)operation;
		
		String soapAction=operationSoap.getSoapAction();
		// A missing action is written as an empty soapAction attribute, so the attribute is
		// present on every operation element.
		if(soapAction==null)
			soapAction="";
		
		element.setAttribute("soapAction", soapAction);
		
		if(operationSoap.getStyle()!=null)
		{
			
			element.setAttribute("style",operationSoap.getStyle().name());
		}
	}

	@Override
	public void serializeParam(WsdlBindingParamImp paramImp,WsdlBindingImp binding,Element paramElement)
	{
		final WsdlSoapParam param=(WsdlSoapParam)paramImp;
		
		WsdlSoapBody body=param.getBody();
		if(body!=null)
		{
			final Element bodyElement=XmlUtils.appendElementNS(binding.getNamespace(),"body",paramElement);
			serializePart(body,bodyElement);
			
			// The list of part names goes into one attribute through StringUtils.concat, with a
			// single space as separator.
			if(body.getParts()!=null)
				bodyElement.setAttribute("parts",StringUtils.concat(body.getParts()," "));
		}
		
		WsdlSoapHeader header=param.getHeader();
		if(header!=null)
		{
			final Element headerElement=XmlUtils.appendElementNS(binding.getNamespace(),"header",paramElement);
			serializeHeaderBase(header,headerElement);
			
			WsdlSoapHeaderFault fault=header.getFault();
			if(fault!=null)
			{
				// The headerfault element is nested inside its header element, not added to the
				// param element.
				final Element faultElement=XmlUtils.appendElementNS(binding.getNamespace(),"headerfault",headerElement);
				serializeHeaderBase(fault,faultElement);
			}
		}
	}

	private void serializeHeaderBase(WsdlSoapHeaderBase base, Element element)
	{
		serializePart(base,element);
		
		if(base.getPart()!=null)
			element.setAttribute("part",base.getPart());
		
		QName message=base.getMessage();
		if(message!=null)
			element.setAttribute("message",XmlUtils.getFullName(message.getNamespaceURI(),message.getLocalPart(),element));
	}

	private void serializePart(WsdlSoapPart part, Element element)
	{
		if(part.getUse()!=null)
			element.setAttribute("use",part.getUse().name());
		
		// Empty strings are skipped here as well as null, while use is only checked for null.
		if(!StringUtils.isEmpty(part.getEncodingStyle()))
			element.setAttribute("encodingStyle",part.getEncodingStyle());
		
		if(!StringUtils.isEmpty(part.getNamespace()))
			element.setAttribute("namespace",part.getNamespace());
	}

	@Override
	public void serializeAddress(String address,WsdlBindingImp binding,Element addressElement)
	{
		// The location is set on a new address child element, not on the element passed in.
		final Element element=XmlUtils.appendElementNS(binding.getNamespace(),"address",addressElement);
		element.setAttribute("location",address);
	}
}
