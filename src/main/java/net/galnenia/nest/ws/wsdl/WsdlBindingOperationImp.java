/*
 * Marker type for protocol-specific operation data; it declares no methods.
 */
package net.galnenia.nest.ws.wsdl;

public interface WsdlBindingOperationImp {

}
