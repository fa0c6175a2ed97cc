/*
 * Reads the HTTP binding extension of a WSDL 1.1 document into model objects. These are the
 * binding's verb, each operation's location, the encoding of each input, output or fault, and a
 * port's address. Each method looks for children in the WSDL HTTP namespace, and for params also
 * in the MIME namespace. When nothing matches, the method returns null and the caller leaves the
 * extension unset. The bindingImp argument passed to the operation, param and address methods is
 * not read here.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WsdlHttpParser implements WsdlBindingImpParser {
    @Override
    public WsdlBindingImp parseBinding(Element binding) {
        WsdlHttp http = new WsdlHttp();
        // DOM getAttribute returns an empty string when the attribute is absent, so the verb is
        // never null here.
        http.setVerb(binding.getAttribute("verb"));
        return http;
    }

    @Override
    public WsdlBindingOperationImp parseOperation(Element operation, WsdlBindingImp bindingImp) {
        // An operation without an http:operation child yields null, so the caller keeps the
        // binding operation without an extension.
        Element httpOp = XmlUtils.getChildElement(operation, "http://schemas.xmlsoap.org/wsdl/http/", "operation");
        if (httpOp != null) {
            WsdlHttpOperation operationImp = new WsdlHttpOperation();
            operationImp.setLocation(httpOp.getAttribute("location"));
            return operationImp;
        }
        return null;
    }

    @Override
    public WsdlBindingParamImp parseParam(Element param, WsdlBindingImp bindingImp) {
        HttpEncode encode = null;
        NodeList childNodes = param.getChildNodes();
        // Scans direct children in document order; text, comments and other non-element nodes are
        // skipped.
        for (int i = 0, len = childNodes.getLength(); i < len; i++) {
            Node node = childNodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            String namespaceUri = node.getNamespaceURI();
            String localName = node.getLocalName();
            // Elements in any other namespace, or with an unrecognized local name, leave encode
            // unchanged, and the scan moves on.
            if ("http://schemas.xmlsoap.org/wsdl/http/".equals(namespaceUri)) {
                if ("urlEncoded".equals(localName)) {
                    encode = UrlEncoded.INSTANCE;
                } else if ("urlReplacement".equals(localName)) {
                    encode = UrlReplacement.INSTANCE;
                }
            } else if ("http://schemas.xmlsoap.org/wsdl/mime/".equals(namespaceUri)) {
                if ("content".equals(localName)) {
                    MimeContent content = new MimeContent();
                    content.setType(element.getAttribute("type"));
                    content.setPart(element.getAttribute("part"));
                    encode = content;
                } else if ("mimeXml".equals(localName)) {
                    MimeXml mimeXml = new MimeXml();
                    mimeXml.setPart(element.getAttribute("part"));
                    encode = mimeXml;
                } else if ("multipartRelated".equals(localName)) {
                    List<HttpPart> parts = new ArrayList<>();
                    // Only the name attribute of each mime:part child is kept; anything nested
                    // inside a part is not read.
                    XmlUtils.eachChildElement(element, "http://schemas.xmlsoap.org/wsdl/mime/", "part", partElement -> {
                        String name = partElement.getAttribute("name");

                        HttpPart part = new HttpPart();
                        part.setName(name);

                        parts.add(part);
                    });

                    MultipartRelated multipartRelated = new MultipartRelated();
                    multipartRelated.setParts(parts);
                    encode = multipartRelated;
                }
            }

            // The first recognized encoding child wins: for children urlEncoded followed by
            // mime:content, only UrlEncoded is kept.
            if (encode != null) {
                break;
            }
        }

        if (encode != null) {
            WsdlHttpParam paramImp = new WsdlHttpParam();
            paramImp.setEncode(encode);
            return paramImp;
        }

        // A param with no recognized encoding child yields null, so the binding param keeps no
        // extension.
        return null;
    }

    @Override
    public String parseAddress(Element port, WsdlBindingImp bindingImp) {
        Element httpAddress = XmlUtils.getChildElement(port, "http://schemas.xmlsoap.org/wsdl/http/", "address");
        return httpAddress != null ? httpAddress.getAttribute("location") : null;
    }
}
