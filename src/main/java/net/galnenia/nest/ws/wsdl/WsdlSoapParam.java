/*
 * Holds the soap body and optional header for one binding input, output or fault, and resolves the
 * header to a WsdlPart of the model.
 */
package net.galnenia.nest.ws.wsdl;

import javax.xml.namespace.QName;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.StringUtils;

public class WsdlSoapParam implements WsdlBindingParamImp {
    private WsdlSoapBody body;
    private WsdlSoapHeader header;

    public WsdlSoapBody getBody() {
        return body;
    }

    public void setBody(WsdlSoapBody body) {
        this.body = body;
    }

    public WsdlSoapHeader getHeader() {
        return header;
    }

    public void setHeader(WsdlSoapHeader header) {
        this.header = header;
    }

    @Override
    public String[] getBodyParts(){
        // Null when there is no body; otherwise whatever parts the body holds.
        return body != null ? body.getParts() : null;
    }

    @Override
    public WsdlPart getHeaderPart(Wsdl wsdl){
        if(header == null)
            return null;
        QName qName = header.getMessage();
        String partName = header.getPart();
        // The header's message QName is looked up in the wsdl by namespace and local name.
        WsdlMessage message = wsdl.getMessage(qName.getNamespaceURI(), qName.getLocalPart());
        // An empty part name falls back to the message's first part; otherwise the first part
        // whose name is equal is chosen.
        if(StringUtils.isEmpty(partName))
            return message.getParts().get(0);
        return CollectionUtils.findFirst(message.getParts(), part -> part.getName().equals(partName));
    }
}
