/*
 * Builds SOAP request envelopes from WSDL binding metadata, posts them over HTTP, and maps the
 * response envelope back onto Java objects. The public createBody makes one serializer that
 * carries the WSDL schemas and uses it to write the header and then the body into a single
 * document, returned as UTF-8 text/xml content. connect posts that content with a SOAPAction
 * header and any configured timeouts. parseReturn parses the reply, returns a SoapFault found in
 * the header or the body, fills the caller's header object in place, and parses the single body
 * part into the requested return type.
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.httpclient.HttpClient;
import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.httpclient.HttpRequest;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.httpclient.StreamHttpContent;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.soap.SoapFault;
import net.galnenia.nest.ws.soap.SoapStyle;
import net.galnenia.nest.ws.soap.SoapUse;
import net.galnenia.nest.ws.soap.SoapUtils;
import net.galnenia.nest.ws.wsdl.Wsdl;
import net.galnenia.nest.ws.wsdl.WsdlBinding;
import net.galnenia.nest.ws.wsdl.WsdlBindingOperation;
import net.galnenia.nest.ws.wsdl.WsdlBindingParam;
import net.galnenia.nest.ws.wsdl.WsdlOperation;
import net.galnenia.nest.ws.wsdl.WsdlParam;
import net.galnenia.nest.ws.wsdl.WsdlPart;
import net.galnenia.nest.ws.wsdl.WsdlSoap;
import net.galnenia.nest.ws.wsdl.WsdlSoapBody;
import net.galnenia.nest.ws.wsdl.WsdlSoapHeader;
import net.galnenia.nest.ws.wsdl.WsdlSoapOperation;
import net.galnenia.nest.ws.wsdl.WsdlSoapParam;
import net.galnenia.nest.ws.xsd.ComplexType;
import net.galnenia.nest.ws.xsd.XsdBeanParser;
import net.galnenia.nest.ws.xsd.XsdBeanSerializer;
import net.galnenia.nest.ws.xsd.XsdElement;
import net.galnenia.nest.ws.xsd.XsdElementBase;
import net.galnenia.nest.ws.xsd.XsdElementList;
import net.galnenia.nest.ws.xsd.XsdElements;
import net.galnenia.nest.ws.xsd.XsdLinkType;
import net.galnenia.nest.ws.xsd.XsdType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WsdlSoapCall implements WebServiceCallImp {

   /**
    * The class has no fields, so one shared instance serves every call; each call builds its own
    * serializer, parser or client.
    */
   public final static WsdlSoapCall INSTANCE = new WsdlSoapCall();

   /**
    * Writes the request header object as one SOAP header entry, and adds no header element at all
    * when the binding operation, its input, the header part or that part's element is missing.
    */
   private void createHeader(Document document, XsdBeanSerializer serializer, WebServiceCall serviceCall, WsdlBindingOperation bindingOperation, Object header) throws Exception {
      if (bindingOperation == null)
         return;
      WsdlBindingParam bindingInput = bindingOperation.getInput();
      if (bindingInput == null)
         return;
      WsdlPart part = bindingInput.getHeaderPart(serviceCall.getWsdl());
      if (part == null)
         return;
      XsdElement xsdElement = part.getElement();
      if (xsdElement == null)
         return;

      SoapUse use = null;
      String encodingStyle = null;

      // The cast requires the binding input's implementation to be a WsdlSoapParam; any other kind
      // throws ClassCastException.
      WsdlSoapParam soapParam = (WsdlSoapParam) bindingInput.getImp();

      if (soapParam != null) {
         WsdlSoapHeader soapHeader = soapParam.getHeader();
         if (soapHeader != null) {
            use = soapHeader.getUse();
            encodingStyle = soapHeader.getEncodingStyle();
         }
      }

      Element headerElement = SoapUtils.createSoapHeaderElement(document);
      if (!StringUtils.isEmpty(encodingStyle)) {
         XmlUtils.setAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle", encodingStyle, headerElement);
      }
      // The encoded flag stays set on the shared serializer, so an encoded header also makes the
      // body that follows serialize in encoded form.
      if (use == SoapUse.encoded) {
         serializer.setEncoded(true);
      }
      // The entry is named after the part's element in that element's target namespace, and the
      // header object is serialized against the element's type.
      Element element = XmlUtils.appendElementNS(xsdElement.getTargetNamespace(), xsdElement.getName(), headerElement);
      serializer.serialize(header, xsdElement.getType(), element);
   }

   /**
    * Takes use and encodingStyle from the binding input's SOAP body, takes the style from the
    * operation or else the binding, and then writes the body in rpc or document form.
    */
   private void createBody(Document document, XsdBeanSerializer serializer, WebServiceCall serviceCall, WsdlBindingOperation bindingOperation, WsdlOperation wsdlOperation, Object[] args) throws Exception {
      WsdlBinding binding = serviceCall.getBinding();
      WsdlSoapOperation soapOperation = null;
      WsdlSoap wsdlSoap = (WsdlSoap) binding.getImp();

      SoapUse use = null;
      String encodingStyle = null;

      if (bindingOperation != null) {
         soapOperation = (WsdlSoapOperation) bindingOperation.getImp();
         WsdlBindingParam bindingInput = bindingOperation.getInput();
         if (bindingInput != null) {
            WsdlSoapParam soapParam = (WsdlSoapParam) bindingInput.getImp();
            if (soapParam != null) {
               WsdlSoapBody body = soapParam.getBody();
               if (body != null) {
                  use = body.getUse();
                  encodingStyle = body.getEncodingStyle();
               }
            }
         }
      }

      WsdlParam input = wsdlOperation.getInput();
      SoapStyle style = null;
      if (soapOperation != null) {
         style = soapOperation.getStyle();
      }
      // A style on the operation overrides the binding's. If neither sets one, style stays null
      // and the document-style branch below is taken.
      if (style == null && wsdlSoap != null) {
         style = wsdlSoap.getStyle();
      }
      List<WsdlPart> parts = null;
      if (input != null) {
         // Body parts are selected with the binding input, which is null when there is no binding
         // operation.
         parts = input.getBodyParts(bindingOperation == null ? null : bindingOperation.getInput());
      }

      Element bodyElement = SoapUtils.createSoapBodyElement(document);
      if (!StringUtils.isEmpty(encodingStyle)) {
         XmlUtils.setAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle", encodingStyle, bodyElement);
      }
      if (use == SoapUse.encoded) {
         serializer.setEncoded(true);
      }
      String namespace = binding.getNamespace();
      String operationName = wsdlOperation.getName();
      // rpc style: a wrapper named after the operation in the binding namespace gets one child per
      // part, named after the part. Arguments are matched by position, parts beyond the argument
      // count are serialized with null, and extra arguments are ignored.
      if (style == SoapStyle.rpc) {
         Element operationElement = XmlUtils.appendElementNS(namespace, operationName, bodyElement);
         if (parts != null) {
            int n = parts.size();
            for (int i = 0; i < n; i++) {
               WsdlPart part = parts.get(i);
               String name = part.getName();
               Object obj = null;
               if (args.length > i) {
                  obj = args[i];
               }
               Element partElement = XmlUtils.appendElementNS(namespace, name, operationElement);
               serializer.serialize(obj, part.getType(), partElement);
            }
         }
      } else if (parts != null) {
         // Document style: each part refers to an element that is appended directly under the
         // body.
         int n = parts.size();
         if (n == 1) {
            XsdElement xsdElement = parts.get(0).getElement();
            XsdType xsdType = xsdElement.getType();
            if (xsdType instanceof XsdLinkType) {
               xsdType = ((XsdLinkType) xsdType).getRealType();
            }
            // Wrapper detection: a single part whose element type, after resolving a link, is
            // complex and either anonymous, or named like the element with that element name
            // starting with the operation name. Because && binds tighter than ||, an anonymous
            // type qualifies on its own. Example: operation getUser, element getUser, type getUser
            // is treated as wrapped.
            if (xsdType instanceof ComplexType && (StringUtils.isEmpty(xsdType.getName()) || xsdType.getName().equals(xsdElement.getName()) && xsdElement.getName().startsWith(operationName))) {
               XsdElements elements = ((ComplexType) xsdType).getElements();
               if (elements == null) {
                  //说明参数只有一个，而在wsdl里没有参数
                  args = new Object[]{Collections.emptyMap()};
               } else if (elements instanceof XsdElementList) {
                  List<XsdElementBase> elementList = ((XsdElementList) elements).getElements();
                  if (elementList == null || elementList.isEmpty()) {
                     args = new Object[]{Collections.emptyMap()};
                  } else {
                     // Repacks the positional arguments into one map keyed by the wrapper's child
                     // element names, so callers pass the wrapper's fields as separate arguments.
                     Map<String, Object> map = new HashMap<>();
                     int m = elementList.size();
                     // The index runs over every list entry, including ones that are not
                     // XsdElement, so such an entry still takes up an argument position even
                     // though it is skipped.
                     for (int i = 0; i < m; i++) {
                        XsdElementBase element = elementList.get(i);
                        if (element instanceof XsdElement) {
                           Object obj = null;
                           if (args.length > i) {
                              obj = args[i];
                           }
                           // Example: args ["a", null] with children id (minOccurs 1) and name
                           // (minOccurs 0) gives {id="a"}. A null argument becomes a key only when
                           // its element is required.
                           if (obj != null || element.getMinOccurs() > 0) {
                              map.put(((XsdElement) element).getName(), obj);
                           }
                        }
                     }
                     // The single map now stands for the one part and is serialized into that
                     // part's element by the loop below.
                     args = new Object[]{map};
                  }
               }
            }
         }
         // Parts are matched to arguments by position. A null argument for an optional element
         // leaves that element out of the body entirely.
         for (int i = 0; i < n; i++) {
            WsdlPart part = parts.get(i);
            XsdElement xsdElement = part.getElement();
            Object obj = null;
            if (args.length > i) {
               obj = args[i];
            }
            if (obj != null || xsdElement.getMinOccurs() > 0) {
               Element element = XmlUtils.appendElementNS(xsdElement.getTargetNamespace(), xsdElement.getName(), bodyElement);
               serializer.serialize(obj, xsdElement.getType(), element);
            }
         }
      }
   }

   /**
    * A new serializer per call keeps the encoded flag from carrying over between calls. The header
    * is written first and can set that flag for the body.
    */
   @Override
   public HttpContent createBody(WebServiceCall serviceCall, WsdlBindingOperation bindingOperation, WsdlOperation wsdlOperation, Object[] args, Object header) throws Exception {
      XsdBeanSerializer serializer = new XsdBeanSerializer();
      serializer.setSchemas(serviceCall.getWsdl().getSchemas());
      Document document = SoapUtils.creaetSoapDocument();

      createHeader(document, serializer, serviceCall, bindingOperation, header);

      createBody(document, serializer, serviceCall, bindingOperation, wsdlOperation, args);

      // The document is saved as UTF-8 bytes and returned as text/xml content.
      byte[] bs = XmlUtils.saveDocument(document, "UTF-8");
      return new StreamHttpContent(bs, "text/xml");
   }

   @Override
   public Object parseReturn(WebServiceCall serviceCall, WsdlOperation operation, WsdlBindingOperation bindingOperation, byte[] bs, Type returnType, Object header) throws Exception {
      Document document;
      try {
         // A response that is not XML, such as an error page, is raised as a WsException that
         // carries its raw text decoded as UTF-8.
         document = XmlUtils.createDocument(bs);
      } catch (Exception ex) {
         throw new WsException(new String(bs, StandardCharsets.UTF_8), ex);
      }
      Wsdl wsdl = serviceCall.getWsdl();
      Element headerElement = SoapUtils.getSoapHeaderElement(document);
      if (headerElement != null) {
          // A fault is returned as the result rather than thrown, so callers must check the type
          // of the returned value.
          SoapFault fault = parseFault(headerElement, wsdl);
          if(fault!=null)
              return fault;
         // The header is parsed only when the caller supplied an object to fill, and that object
         // is filled in place.
         if (header != null) {
             parseHeader(serviceCall,bindingOperation,headerElement,header);
         }
      }

      Element bodyElement = SoapUtils.getSoapBodyElement(document);
       // The body is checked for a fault only after the header, so a header fault takes
       // precedence.
       SoapFault fault = parseFault(bodyElement,wsdl);
       if(fault!=null)
           return fault;

       return parseReturn(serviceCall,operation,bindingOperation,bodyElement,returnType);
   }

   /**
    * Finds a fault child of the given element and maps it onto SoapFault using the WSDL schemas;
    * returns null when there is none.
    */
   private SoapFault parseFault(Element element,Wsdl wsdl) throws Exception {
       Element faultElement = SoapUtils.getFaultElement(element);
       if (faultElement != null) {
           XsdBeanParser parser = new XsdBeanParser();
           parser.setSchemas(wsdl.getSchemas());
           return (SoapFault) parser.parse(faultElement, SoapFault.class);
       }
       return null;
   }

   /**
    * Finds the output header part's element by local name among the response header's children and
    * parses it into the caller's header object. It returns silently when any piece of the binding
    * or the element itself is missing.
    */
   private void parseHeader(WebServiceCall serviceCall,WsdlBindingOperation bindingOperation,Element headerElement,Object header) throws Exception {
       if (bindingOperation == null)
           return;
       WsdlBindingParam bindingOut = bindingOperation.getOutput();
       if (bindingOut == null)
           return;
       WsdlPart part = bindingOut.getHeaderPart(serviceCall.getWsdl());
       if (part == null)
           return;
       XsdElement xsdElement = part.getElement();
       if (xsdElement == null)
           return;
       Element element = XmlUtils.getChildElementByLocalName(headerElement, xsdElement.getName());
       if (element == null)
           return;
       XsdBeanParser parser = new XsdBeanParser();
       parser.setSchemas(serviceCall.getWsdl().getSchemas());

       // Each multiRef child with a non-empty id is registered with the parser under that id so
       // references inside the entry can resolve; the id attribute is removed once registered, and
       // multiRef children without an id are ignored.
       XmlUtils.eachChildElement(headerElement, "multiRef", e -> {
           String id = e.getAttribute("id");
           if (!StringUtils.isEmpty(id)) {
               e.removeAttribute("id");
               parser.addHref(id, e);
           }
       });

       // The target class comes from the header's runtime class through BeanUtils.getRealClass,
       // and the parser writes into the existing instance.
       parser.parse(element, xsdElement.getType(), BeanUtils.getRealClass(header.getClass()), header);
   }

   /**
    * Returns null for a missing or void return type, an operation without output, or a body that
    * does not have exactly one part. Otherwise it locates the data element and its schema type and
    * parses them.
    */
   private Object parseReturn(WebServiceCall serviceCall, WsdlOperation operation, WsdlBindingOperation bindingOperation, Element bodyElement, Type returnType) throws Exception {
      if (returnType == null)
         return null;
      if (returnType == void.class || returnType == Void.class) {
         return null;
      }
      WsdlParam output = operation.getOutput();
      if (output == null) {
         return null;
      }
      List<WsdlPart> parts = output.getBodyParts(bindingOperation == null ? null : bindingOperation.getOutput());
      if (parts == null || parts.size() != 1)
         return null;
      WsdlPart part = parts.get(0);
      XsdElement xsdElement = part.getElement();
      XsdType xsdType = part.getType();
      Element dataElement = null;
      // An element-based part is looked up by local name as a direct child of the body.
      if (xsdElement != null) {
         dataElement = XmlUtils.getChildElementByLocalName(bodyElement, xsdElement.getName());

         xsdType = xsdElement.getType();
         if (xsdType instanceof XsdLinkType) {
            xsdType = ((XsdLinkType) xsdType).getRealType();
         }
         // Uses the same wrapper test as the request side, and unwraps when it matches.
         if (xsdType instanceof ComplexType && (StringUtils.isEmpty(xsdType.getName()) || xsdType.getName().equals(xsdElement.getName()) && xsdElement.getName().startsWith(operation.getName()))) {
            XsdElements elements = ((ComplexType) xsdType).getElements();
            if (elements == null) {
               //说明返回值是void，而在wsdl里没有返回值
               return null;
            } else if (elements instanceof XsdElementList) {
               List<XsdElementBase> elementList = ((XsdElementList) elements).getElements();
               if (elementList == null || elementList.isEmpty()) {
                  return null;
               } else if (elementList.size() == 1) {
                  // The cast requires the only entry to be an XsdElement.
                  xsdElement = (XsdElement) elementList.get(0);
                  if (xsdElement.getMaxOccurs() == 1) {
                     xsdType = xsdElement.getType();
                     dataElement = XmlUtils.getChildElementByLocalName(dataElement, xsdElement.getName());
                  }
               }
            }
         }
      } else {
         // A type-based part is found under a wrapper named after the output message, or else
         // after the output itself, and then by part name. Example: message GetUserResponse with
         // part return reads body/GetUserResponse/return.
         if (xsdType != null) {
            dataElement = XmlUtils.getChildElementByLocalName(bodyElement, output.getMessage().getName());
            if (dataElement == null) {
               dataElement = XmlUtils.getChildElementByLocalName(bodyElement, output.getName());
            }
            if (dataElement == null) {
               return null;
            }
            dataElement = XmlUtils.getChildElementByLocalName(dataElement, part.getName());
         }
      }

      // Parses only when both the element and its type were found, and yields null otherwise.
      if (dataElement != null && xsdType != null) {
         XsdBeanParser parser = new XsdBeanParser();
         parser.setSchemas(serviceCall.getWsdl().getSchemas());

         // multiRef entries are collected from the body's direct children, beside the wrapper, so
         // references inside the returned data can resolve.
         XmlUtils.eachChildElement(bodyElement, "multiRef", e -> {
            String id = e.getAttribute("id");
            if (!StringUtils.isEmpty(id)) {
               e.removeAttribute("id");
               parser.addHref(id, e);
            }
         });

         return parser.parse(dataElement, xsdType, returnType);
      }
      return null;
   }

   @Override
   public HttpResponse connect(WebServiceCall serviceCall, WsdlOperation wsdlOperation, WsdlBindingOperation bindingOperation, HttpContent content) throws Exception {
      HttpClient client = new HttpClient();
      // Each call creates a new client and posts to the service's configured address.
      HttpRequest request = client.post(serviceCall.getAddress());

      String soapAction = null;
      if (bindingOperation != null) {
         WsdlSoapOperation soapOperation = (WsdlSoapOperation) bindingOperation.getImp();
         if (soapOperation != null) {
            soapAction = soapOperation.getSoapAction();
         }
      }
      // SOAPAction is always sent, and is an empty string when the binding defines none.
      if (soapAction == null)
         soapAction = "";
      request.addHeader("SOAPAction", soapAction);

      int connectTimeout = serviceCall.getConnectTimeout();
      int readTimeout = serviceCall.getReadTimeout();
      // Timeouts of zero or less leave the client's own defaults in place.
      if (connectTimeout > 0) {
         request.setConnectTimeout(connectTimeout);
      }
      if (readTimeout > 0) {
         request.setReadTimeout(readTimeout);
      }

      // Content-Type is added only when the content reports none for this request.
      String contentType = content.getContentType(request);
      if (StringUtils.isEmpty(contentType)) {
         request.addHeader("Content-Type", "text/xml");
      }

      // Sends the content and returns the raw response; parsing the reply is left to parseReturn.
      return request.connect(content);
   }
}
