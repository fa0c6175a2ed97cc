/*
 * Writes the HTTP binding model back out as WSDL 1.1 extension elements, the reverse of the
 * parser. It sets the verb attribute on the given element and adds an http:operation with its
 * location. It adds one encoding element per param and an http:address under a port. Each method
 * casts its model argument to the HTTP type, so it must only receive objects built for the HTTP
 * binding.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;

public class WsdlHttpSerializer implements WsdlBindingImpSerializer {
    @Override
    public void serializeBinding(WsdlBindingImp bindingImp, Element parent) {
        WsdlHttp http = (WsdlHttp) bindingImp;
        // The verb is written onto parent itself rather than onto a newly created child element.
        parent.setAttribute("verb", http.getVerb());
    }

    @Override
    public void serializeOperation(WsdlBindingOperationImp operationImp, WsdlBindingImp bindingImp, Element parent) {
        Element operation = XmlUtils.appendElementNS("http://schemas.xmlsoap.org/wsdl/http/", "operation", parent);
        WsdlHttpOperation op = (WsdlHttpOperation) operationImp;
        operation.setAttribute("location", op.getLocation());
    }

    @Override
    public void serializeParam(WsdlBindingParamImp paramImp, WsdlBindingImp bindingImp, Element parent) {
        WsdlHttpParam param = (WsdlHttpParam) paramImp;
        HttpEncode encode = param.getEncode();
        // A param without an encoding produces no child element at all.
        if (encode == null) {
            return;
        }
        // Each known encoding becomes exactly one element; an HttpEncode of any other type writes
        // nothing.
        if (encode instanceof UrlEncoded) {
            XmlUtils.appendElementNS("http://schemas.xmlsoap.org/wsdl/http/", "urlEncoded", parent);
        } else if (encode instanceof UrlReplacement) {
            XmlUtils.appendElementNS("http://schemas.xmlsoap.org/wsdl/http/", "urlReplacement", parent);
        } else if (encode instanceof MimeContent) {
            MimeContent mimeContent = (MimeContent) encode;

            Element content = XmlUtils.appendElementNS("http://schemas.xmlsoap.org/wsdl/mime/", "content", parent);
            content.setAttribute("type", mimeContent.getType());
            // The part attribute is left out when empty; the parser reads a missing attribute back
            // as an empty string.
            if (!StringUtils.isEmpty(mimeContent.getPart())) {
                content.setAttribute("part", mimeContent.getPart());
            }
        } else if (encode instanceof MimeXml) {
            MimeXml mimeXml = (MimeXml) encode;

            Element mime = XmlUtils.appendElementNS("http://schemas.xmlsoap.org/wsdl/mime/", "mimeXml", parent);
            mime.setAttribute("part", mimeXml.getPart());
        } else if (encode instanceof MultipartRelated) {
            MultipartRelated multipartRelated = (MultipartRelated) encode;

            Element multipart = XmlUtils.appendElementNS("http://schemas.xmlsoap.org/wsdl/mime/", "multipartRelated", parent);
            List<HttpPart> parts = multipartRelated.getParts();
            // A null parts list still writes an empty multipartRelated element.
            if (parts != null) {
                for (HttpPart httpPart : parts) {
                    Element part = XmlUtils.appendElementNS("http://schemas.xmlsoap.org/wsdl/mime/", "part", multipart);
                    part.setAttribute("name", httpPart.getName());
                }
            }
        }
    }

    @Override
    public void serializeAddress(String address, WsdlBindingImp bindingImp, Element parent) {
        Element httpAddress = XmlUtils.appendElementNS("http://schemas.xmlsoap.org/wsdl/http/", "address", parent);
        httpAddress.setAttribute("location", address);
    }
}
