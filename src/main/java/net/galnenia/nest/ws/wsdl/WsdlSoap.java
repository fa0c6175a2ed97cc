/*
 * Describes a SOAP binding's version, transport and style, and maps the version to the prefix and
 * namespace used for its extension elements.
 */
package net.galnenia.nest.ws.wsdl;

import net.galnenia.nest.ws.soap.SoapStyle;

public class WsdlSoap implements WsdlBindingImp {
    private String version;

    private String transport = "http://schemas.xmlsoap.org/soap/http";
    private SoapStyle style;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public SoapStyle getStyle() {
        return style;
    }

    public void setStyle(SoapStyle style) {
        this.style = style;
    }

    @Override
    public String getName() {
        // Only the exact string "1.2" selects SOAP 1.2. Null or any other value, such as "1.1",
        // gives the SOAP 1.1 prefix.
        return "1.2".equals(version) ? "soap12" : "soap";
    }

    @Override
    public String getNamespace() {
        return getNamespace(version);
    }

    /**
     * Static, so WsdlSoapInitializer can derive the namespace from a bare version string without
     * building a WsdlSoap.
     */
    public static String getNamespace(String version) {
        return "1.2".equals(version) ? "http://schemas.xmlsoap.org/wsdl/soap12/" : "http://schemas.xmlsoap.org/wsdl/soap/";
    }
}
