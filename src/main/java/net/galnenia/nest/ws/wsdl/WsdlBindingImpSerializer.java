/*
 * Writes binding, operation and param imps, and a port address, into DOM elements. The binding imp
 * is passed to each of the later calls.
 */
package net.galnenia.nest.ws.wsdl;

import org.w3c.dom.Element;

public interface WsdlBindingImpSerializer {

    void serializeBinding(WsdlBindingImp imp, Element binding);

    void serializeOperation(WsdlBindingOperationImp opImp, WsdlBindingImp bindingImp, Element operation);

    void serializeParam(WsdlBindingParamImp paramImp, WsdlBindingImp bindingImp, Element param);

    void serializeAddress(String address, WsdlBindingImp bindingImp, Element port);


}
