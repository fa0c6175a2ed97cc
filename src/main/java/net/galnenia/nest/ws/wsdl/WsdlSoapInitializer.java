/*
 * Supplies the SOAP extension objects for a binding generated from a port type. initBinding gives
 * the binding-level WsdlSoap, initOperation gives a WsdlSoapOperation, and initInput, initOutput
 * and initFault each give a fresh WsdlSoapParam holding a soap body. The configured version,
 * style, use, transport and encoding style are copied into each new object, so changing the
 * initializer afterwards leaves objects already built untouched. Four preset instances cover
 * common combinations.
 */
package net.galnenia.nest.ws.wsdl;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.ws.soap.SoapStyle;
import net.galnenia.nest.ws.soap.SoapUse;
import net.galnenia.nest.ws.xsd.XsdEncoding;

public class WsdlSoapInitializer implements WsdlBindingInitializer{
    /**
     * The defaults give SOAP 1.1, document style, literal use and HTTP transport, and
     * SOAP_DOCUMENT keeps all of them.
     */
    private String version = "1.1";
    private SoapStyle style = SoapStyle.document;
    private SoapUse use = SoapUse.literal;
    private String transport = "http://schemas.xmlsoap.org/soap/http";
    private XsdEncoding encoding;
    private String encondingStyle;
    public static final WsdlSoapInitializer SOAP_DOCUMENT;
    public static final WsdlSoapInitializer SOAP_RPC_ENCODED;
    public static final WsdlSoapInitializer SOAP_RPC_LITERAL;
    public static final WsdlSoapInitializer SOAP12;
    static{
        SOAP_DOCUMENT = new WsdlSoapInitializer();
        // Each preset differs from the defaults only in the fields set here. These are shared
        // static instances with public setters, so a setter call on one changes it for every
        // caller.
        SOAP_RPC_ENCODED = new WsdlSoapInitializer();
        SOAP_RPC_ENCODED.setStyle(SoapStyle.rpc);
        SOAP_RPC_ENCODED.setUse(SoapUse.encoded);
        SOAP_RPC_LITERAL = new WsdlSoapInitializer();
        SOAP_RPC_LITERAL.setStyle(SoapStyle.rpc);
        SOAP12 = new WsdlSoapInitializer();
        SOAP12.setVersion("1.2");
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public SoapStyle getStyle() {
        return style;
    }

    public void setStyle(SoapStyle style) {
        this.style = style;
    }

    public SoapUse getUse() {
        return use;
    }

    public void setUse(SoapUse use) {
        this.use = use;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    @Override
    public String getNamespace() {
        return WsdlSoap.getNamespace(version);
    }

    @Override
    public WsdlBindingImp initBinding(WsdlPortType portType, Wsdl wsdl) {
        WsdlSoap wsdlSoap = new WsdlSoap();
        wsdlSoap.setVersion(version);
        wsdlSoap.setStyle(style);
        wsdlSoap.setTransport(transport);
        return wsdlSoap;
    }

    @Override
    public WsdlBindingOperationImp initOperation(WsdlOperation operation, WsdlPortType portType, Wsdl wsdl) {
        WsdlSoapOperation soapOperation = new WsdlSoapOperation();
        // The soap action comes from getSoapAction, and the operation's own style stays null, so
        // only the binding-level style is set.
        soapOperation.setSoapAction(getSoapAction(operation, portType, wsdl));
        return soapOperation;
    }

    /**
     * Builds a new body on each call, so input, output and fault never share one object. The
     * encoding style is null unless one was set or derived.
     */
    public WsdlBindingParamImp initParam(){
        WsdlSoapParam soapParam = new WsdlSoapParam();
        WsdlSoapBody soapBody = new WsdlSoapBody();
        soapBody.setUse(use);
        soapBody.setEncodingStyle(encondingStyle);
        soapParam.setBody(soapBody);
        return soapParam;
    }

    @Override
    public WsdlBindingParamImp initInput(WsdlParam param, WsdlOperation operation, WsdlPortType portType, Wsdl wsdl) {
        return initParam();
    }

    @Override
    public WsdlBindingParamImp initOutput(WsdlParam param, WsdlOperation operation, WsdlPortType portType, Wsdl wsdl) {
        return initParam();
    }

    @Override
    public WsdlBindingParamImp initFault(WsdlParam param, WsdlOperation operation, WsdlPortType portType, Wsdl wsdl) {
        return initParam();
    }

    /**
     * Gives the same empty action for every operation. A subclass can override it to derive the
     * action from the operation, port type or wsdl.
     */
    public String getSoapAction(WsdlOperation operation, WsdlPortType portType, Wsdl wsdl) {
        return "";
    }

    @Override
    public SoapStyle getInputStyle() {
        // Input and output share one style; there is no separate setting for each direction.
        return style;
    }

    @Override
    public SoapStyle getOutputStyle() {
        return style;
    }

    @Override
    public XsdEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(XsdEncoding encoding) {
        this.encoding = encoding;
        // Fills encondingStyle from the encoding only when none is set yet, so an explicit value
        // wins. setEncondingStyle followed by setEncoding keeps the explicit value, while
        // setEncoding followed by setEncondingStyle replaces the derived one.
        if(encoding != null && StringUtils.isEmpty(encondingStyle))
            encondingStyle = encoding.getEncodingStyle();
    }

    public String getEncondingStyle() {
        return encondingStyle;
    }

    public void setEncondingStyle(String encondingStyle) {
        this.encondingStyle = encondingStyle;
    }
}
