package net.galnenia.nest.ws.soap;

import javax.xml.namespace.QName;

/**
 * The content of a SOAP 1.1 soap:Fault, bound to the Fault type of the envelope schema by
 * property name.
 */
public class SoapFault {
    /**
     * A QName, so a prefixed code such as soap:Server keeps its namespace.
     */
    private QName faultcode;
    private String faultstring;

    public QName getFaultcode() {
        return faultcode;
    }

    public void setFaultcode(QName faultcode) {
        this.faultcode = faultcode;
    }

    public String getFaultstring() {
        return faultstring;
    }

    public void setFaultstring(String faultstring) {
        this.faultstring = faultstring;
    }
}
