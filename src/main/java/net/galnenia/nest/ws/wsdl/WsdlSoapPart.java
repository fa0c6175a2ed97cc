/*
 * Holds the use, encodingStyle and namespace attributes common to the SOAP binding elements as
 * plain properties that stay null until set; subclasses add their own, such as the parts list of
 * soap:body.
 */
package net.galnenia.nest.ws.wsdl;

import net.galnenia.nest.ws.soap.SoapUse;

/**
 * Attributes shared by soap:body, soap:header and soap:headerfault.
 */
public class WsdlSoapPart {
    private SoapUse use;
    private String encodingStyle;
    private String namespace;

    public SoapUse getUse() {
        return use;
    }

    public void setUse(SoapUse use) {
        this.use = use;
    }

    public String getEncodingStyle() {
        return encodingStyle;
    }

    public void setEncodingStyle(String encodingStyle) {
        this.encodingStyle = encodingStyle;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
