/*
 * Wraps a protocol-specific param imp and passes body-part and header-part queries to it. Both
 * queries return null when no imp is set.
 */
package net.galnenia.nest.ws.wsdl;

public class WsdlBindingParam extends WsdlObject {

    private WsdlBindingParamImp imp;

    public WsdlBindingParamImp getImp() {
        return imp;
    }

    public void setImp(WsdlBindingParamImp imp) {
        this.imp = imp;
    }

    public String[] getBodyParts() {
        return imp == null ? null : imp.getBodyParts();
    }

    public WsdlPart getHeaderPart(Wsdl wsdl) {
        return imp == null ? null : imp.getHeaderPart(wsdl);
    }
}
