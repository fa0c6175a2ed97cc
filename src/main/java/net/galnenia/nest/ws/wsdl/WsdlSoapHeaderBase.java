/*
 * Fields shared by header and headerfault: the referenced message as a QName and an optional part
 * name. WsdlSoapParam uses both to find the header's WsdlPart.
 */
package net.galnenia.nest.ws.wsdl;

import javax.xml.namespace.QName;

public class WsdlSoapHeaderBase extends WsdlSoapPart{
    private String part;
    private QName message;

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public QName getMessage() {
        return message;
    }

    public void setMessage(QName message) {
        this.message = message;
    }
}
