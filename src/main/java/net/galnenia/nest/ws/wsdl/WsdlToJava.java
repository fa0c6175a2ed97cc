/*
 * Builds Java source models from a WSDL: generate loads the document, hands its schemas to
 * XsdToJava, then makes one class per port type. Each class gets one method per operation, fields
 * for SOAP header types and a @WebService annotation. Return and parameter types come from the
 * body parts, and a wrapper element is unwrapped when it looks like document/literal wrapping. The
 * ToJava instance is shared with XsdToJava, so save writes out both the port-type classes and the
 * schema types.
 */
package net.galnenia.nest.ws.wsdl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.ws.ToJava;
import net.galnenia.nest.ws.ToJava.ClassObj;
import net.galnenia.nest.ws.ToJava.FieldObj;
import net.galnenia.nest.ws.ToJava.MethodObj;
import net.galnenia.nest.ws.xsd.ComplexType;
import net.galnenia.nest.ws.xsd.XsdElement;
import net.galnenia.nest.ws.xsd.XsdElementBase;
import net.galnenia.nest.ws.xsd.XsdElementList;
import net.galnenia.nest.ws.xsd.XsdElements;
import net.galnenia.nest.ws.xsd.XsdLinkType;
import net.galnenia.nest.ws.xsd.XsdToJava;
import net.galnenia.nest.ws.xsd.XsdType;

public class WsdlToJava
{
	private XsdToJava xsdToJava=new XsdToJava();
	/**
	 * Classes added here and types produced by the schema converter collect in this one ToJava.
	 */
	private ToJava toJava=xsdToJava.getToJava();
	
	/**
	 * Header complex types already turned into fields on the class being built; cleared at the
	 * start of each class.
	 */
	private List<ComplexType> headerTypes=new ArrayList<ComplexType>();
	
	public ToJava getToJava()
	{
		return toJava;
	}
	
	public void generate(String url) throws Exception
	{
		Wsdl wsdl=Wsdls.getWsdl(url);
		
		generate(wsdl,url);
	}
	
	public void generate(Wsdl wsdl,String url)
	{
		// Schemas must be set before any type lookup, because getTypeName and generateFields rely
		// on them.
		xsdToJava.setSchemas(wsdl.getSchemas());
		
		for(WsdlPortType portType:wsdl.getPortTypes())
		{
			generatePortType(portType,wsdl,url);
		}
	}

	/**
	 * The class is built from the first port whose binding's type is this exact port type object.
	 * The method returns null when no port uses it.
	 */
	public ToJava.ClassObj generatePortType(WsdlPortType portType,Wsdl wsdl,String url)
	{
		for(WsdlService service:wsdl.getServices())
		{
			for(WsdlPort port:service.getPorts())
			{
				if(port.getBinding().getType()!=portType)
					continue;
				
				ClassObj classObj=generatePortType0(portType,port.getBinding(),wsdl);
				
				// A name is only included when it is needed to tell apart several services or
				// several ports. For example, one service with two ports gives a null serviceName
				// and a set portName.
				String serviceName=wsdl.getServices().size()==1?null:service.getName();
				String portName=service.getPorts().size()==1?null:port.getName();
				
				classObj.addImport("javax.jws.WebService");
				
				StringBuilder builder=new StringBuilder();
				builder.append("@WebService");
				
				// Here first means an attribute has already been written and the parenthesis is
				// open.
				boolean first=false;
				
				if(!StringUtils.isEmpty(url))
				{
					builder.append("(");
					first=true;
					// Only the URL is escaped; the service and port names are appended as they
					// are.
					builder.append("wsdlLocation = \"").append(StringUtils.escapeString(url)).append("\"");
				}
				
				if(!StringUtils.isEmpty(serviceName))
				{
					if(first)
						builder.append(", ");
					else
					{
						builder.append("(");
						first=true;
					}
					
					builder.append("serviceName = \"").append(serviceName).append("\"");
				}
				
				if(!StringUtils.isEmpty(portName))
				{
					if(first)
						builder.append(", ");
					else
					{
						builder.append("(");
						first=true;
					}
					
					builder.append("portName = \"").append(portName).append("\"");
				}
				
				// With no attributes the annotation stays a bare @WebService.
				if(first)
					builder.append(")");
				
				classObj.setAnnotation(builder.toString());
				
				return classObj;
			}
		}
		
		return null;
	}

	private ClassObj generatePortType0(WsdlPortType portType,WsdlBinding binding,Wsdl wsdl)
	{
		headerTypes.clear();
		
		String namespace=portType.getNamespace();
		String portTypeName=toJava.getPackageName(namespace);
		String portTypeClassName=portType.getName();
		
		ClassObj classObj=new ToJava.ClassObj(portTypeName,portTypeClassName);
		
		for(WsdlOperation operation:portType.getOperations())
		{
			generateOperation(operation,binding.getOperation(operation.getName()),classObj,wsdl);
		}
		
		toJava.addClass(classObj);
		
		return classObj;
	}
	
	public ToJava.MethodObj generateOperation(WsdlOperation operation,WsdlBindingOperation bindingOperation,ClassObj classObj,Wsdl wsdl)
	{
		MethodObj methodObj=new MethodObj(operation.getName());
		methodObj.setReturnType(getReturnType(operation, bindingOperation));
		
		generateParameters(operation, bindingOperation, methodObj);
		
		if(bindingOperation!=null)
		{
			// Header parts of both input and output become fields of the class, not method
			// parameters.
			generateHeader(bindingOperation.getInput(),classObj,wsdl);
			generateHeader(bindingOperation.getOutput(),classObj,wsdl);
		}
		
		classObj.addMethod(methodObj);
		
		return methodObj;
	}
	
	/**
	 * A single body part is required, otherwise void. A complex element type that is anonymous, or
	 * named like its element when that name starts with the operation name, counts as a wrapper.
	 * If the wrapper holds exactly one XsdElement with maxOccurs 1, that child's type is returned.
	 * For example, getUserResponse wrapping one user element of type User yields User's type name.
	 * Otherwise the wrapper type itself is used.
	 */
	public String getReturnType(WsdlOperation operation,WsdlBindingOperation bindingOperation)
	{
		WsdlParam output=operation.getOutput();
		
		if(output==null)
			return "void";
		
		List<WsdlPart> parts=output.getBodyParts(bindingOperation.getOutput());
		
		if(parts==null || parts.size()!=1)
			return "void";
		
		WsdlPart part=parts.get(0);
		
		XsdElement element=part.getElement();
		
		XsdType type=part.getType();
		
		if(element!=null)
		{
			type=element.getType();
			if(type instanceof XsdLinkType)
				type=((XsdLinkType)type).getRealType();
			if(type instanceof ComplexType)
			{
				if(StringUtils.isEmpty(type.getName()) || 
						(type.getName().equals(element.getName()) && element.getName().startsWith(operation.getName())))
				{
					XsdElements elements=((ComplexType)type).getElements();
					
					if(elements==null)
						return "void";
					
					if(elements instanceof XsdElementList)
					{
						List<XsdElementBase> es=((XsdElementList)elements).getElements();
						if(es==null || es.isEmpty())
							return "void";
						
						if(es.size()==1 && es.get(0) instanceof XsdElement)
						{
							// The child replaces element only so its maxOccurs can be checked.
							element=(XsdElement)es.get(0);
							if(element.getMaxOccurs()==1)
								type=element.getType();
						}
					}
				}
			}
		}
		
		return xsdToJava.getTypeName(type);
	}

	/**
	 * A single wrapper part is flattened so that each XsdElement child becomes a parameter, and
	 * other kinds of child are skipped. In every other case each part becomes one parameter, named
	 * after its element or else the part.
	 */
	public void generateParameters(WsdlOperation operation,WsdlBindingOperation bindingOperation,MethodObj methodObj)
	{
		WsdlParam input=operation.getInput();
		
		if(input==null)
			return;
		
		List<WsdlPart> parts=input.getBodyParts(bindingOperation.getInput());
		
		if(parts==null || parts.isEmpty())
			return;
		
		if(parts.size()==1)
		{
			WsdlPart part=parts.get(0);
			XsdElement element=part.getElement();
			if(element!=null)
			{
				XsdType type=element.getType();
				if(type instanceof XsdLinkType)
					type=((XsdLinkType)type).getRealType();
				if(type instanceof ComplexType)
				{
					if(StringUtils.isEmpty(type.getName()) || 
							(type.getName().equals(element.getName()) && element.getName().startsWith(operation.getName())))
					{
						XsdElements elements=((ComplexType)type).getElements();
						
						if(elements instanceof XsdElementList)
						{
							List<XsdElementBase> es=((XsdElementList)elements).getElements();
							
							if(es!=null)
							{
								for(XsdElementBase elem:es)
								{
									if(elem instanceof XsdElement)
									{
										XsdElement e=(XsdElement)elem;
										methodObj.addParameter(new FieldObj(e.getName(),xsdToJava.getTypeName(e.getType())));
									}
								}
							}
						}
						// Returning here keeps a wrapper without an element list from falling
						// through and being added as a single parameter.
						return;
					}
				}
			}
		}
		
		// For example, parts a of type int and b of type string become parameters a and b; a part
		// with neither an element nor a type is skipped.
		for(WsdlPart part:parts)
		{
			XsdElement element=part.getElement();
			XsdType type=part.getType();
			
			if(element!=null)
				methodObj.addParameter(new FieldObj(element.getName(),xsdToJava.getTypeName(element.getType())));
			else if(type!=null)
				methodObj.addParameter(new FieldObj(part.getName(),xsdToJava.getTypeName(type)));
		}
	}
	
	private void generateHeader(WsdlBindingParam param,ClassObj classObj,Wsdl wsdl)
	{
		if(param==null)
			return;
		
		WsdlPart part=param.getHeaderPart(wsdl);
		
		if(part==null)
			return;
		
		XsdElement element=part.getElement();
		if(element==null)
			return;
		
		XsdType type=element.getType();
		if(type instanceof XsdLinkType)
			type=((XsdLinkType)type).getRealType();
		
		// The check stops the same header type, shared by input and output or by several
		// operations, from adding its fields twice to one class.
		if(type instanceof ComplexType && !headerTypes.contains(type))
		{
			xsdToJava.generateFields((ComplexType)type,classObj);
			headerTypes.add((ComplexType)type);
		}
	}
	
	public void save(String dir) throws IOException
	{
		toJava.save(dir);
	}
}
