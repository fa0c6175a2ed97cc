/*
 * Protocol-specific param data, giving body part names and a header part.
 */
package net.galnenia.nest.ws.wsdl;

public interface WsdlBindingParamImp {

    String[] getBodyParts();

    WsdlPart getHeaderPart(Wsdl wsdl);

}
