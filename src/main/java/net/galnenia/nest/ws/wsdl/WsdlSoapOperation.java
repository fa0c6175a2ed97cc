/*
 * Holds one operation's soapAction and optional style. The style is null when the parsed element
 * gives none, and operations built by WsdlSoapInitializer never set it.
 */
package net.galnenia.nest.ws.wsdl;

import net.galnenia.nest.ws.soap.SoapStyle;

public class WsdlSoapOperation implements WsdlBindingOperationImp {
    private String soapAction;
    private SoapStyle style;

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public SoapStyle getStyle() {
        return style;
    }

    public void setStyle(SoapStyle style) {
        this.style = style;
    }
}
