/*
 * Reads the protocol-specific content of binding, operation, param and port DOM elements into imp
 * objects and an address.
 */
package net.galnenia.nest.ws.wsdl;

import org.w3c.dom.Element;

public interface WsdlBindingImpParser {

    WsdlBindingImp parseBinding(Element binding);

    WsdlBindingOperationImp parseOperation(Element operation, WsdlBindingImp imp);

    WsdlBindingParamImp parseParam(Element param, WsdlBindingImp imp);

    String parseAddress(Element port, WsdlBindingImp imp);

}
