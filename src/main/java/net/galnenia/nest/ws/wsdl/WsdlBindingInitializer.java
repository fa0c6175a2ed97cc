/*
 * Builds the protocol-specific parts of a binding for a port type. Wsdl.initBinding first uses
 * getNamespace to find an existing binding for the same protocol. Otherwise it calls initBinding,
 * then initOperation for each operation, followed by initInput, initOutput and initFault for the
 * params that operation has.
 */
package net.galnenia.nest.ws.wsdl;

import net.galnenia.nest.ws.soap.SoapStyle;
import net.galnenia.nest.ws.xsd.XsdEncoding;

public interface WsdlBindingInitializer {

    /**
     * 一个传输协议对应一个namespace
     */
    String getNamespace();

    WsdlBindingImp initBinding(WsdlPortType portType, Wsdl wsdl);

    WsdlBindingOperationImp initOperation(WsdlOperation operation, WsdlPortType portType, Wsdl wsdl);

    WsdlBindingParamImp initInput(WsdlParam param, WsdlOperation operation, WsdlPortType portType, Wsdl wsdl);

    WsdlBindingParamImp initOutput(WsdlParam param, WsdlOperation operation, WsdlPortType portType, Wsdl wsdl);

    WsdlBindingParamImp initFault(WsdlParam param, WsdlOperation operation, WsdlPortType portType, Wsdl wsdl);

    SoapStyle getInputStyle();

    SoapStyle getOutputStyle();

    XsdEncoding getEncoding();

}
