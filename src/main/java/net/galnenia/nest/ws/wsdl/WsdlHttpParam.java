/*
 * HTTP param data whose body parts come from its HttpEncode, or are null when none is set. It
 * never reports a header part.
 */
package net.galnenia.nest.ws.wsdl;

public class WsdlHttpParam implements WsdlBindingParamImp {

    private HttpEncode encode;

    public HttpEncode getEncode() {
        return encode;
    }

    public void setEncode(HttpEncode encode) {
        this.encode = encode;
    }

    @Override
    public String[] getBodyParts() {
        return encode==null ? null : encode.getBodyParts();
    }

    @Override
    public WsdlPart getHeaderPart(Wsdl wsdl) {
        return null;
    }
}
