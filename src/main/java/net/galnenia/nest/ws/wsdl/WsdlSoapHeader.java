/*
 * A SOAP header binding that may carry one nested headerfault description.
 */
package net.galnenia.nest.ws.wsdl;

public class WsdlSoapHeader extends WsdlSoapHeaderBase {
    private WsdlSoapHeaderFault fault;

    public WsdlSoapHeaderFault getFault() {
        return fault;
    }

    public void setFault(WsdlSoapHeaderFault fault) {
        this.fault = fault;
    }
}
