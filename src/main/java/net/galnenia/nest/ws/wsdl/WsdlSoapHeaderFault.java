/*
 * Marks a headerfault and adds nothing to WsdlSoapHeaderBase.
 */
package net.galnenia.nest.ws.wsdl;

public class WsdlSoapHeaderFault extends WsdlSoapHeaderBase {
}
