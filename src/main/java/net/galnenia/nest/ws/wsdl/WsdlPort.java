package net.galnenia.nest.ws.wsdl;

/**
 * A service endpoint: the binding it speaks and the address it is reached at.
 */
public class WsdlPort extends WsdlObject {
    private WsdlBinding binding;
    /**
     * May be a bare path starting with "/", completed with the server only when the WSDL is
     * written.
     */
    private String address;

    public WsdlBinding getBinding() {
        return binding;
    }

    public void setBinding(WsdlBinding binding) {
        this.binding = binding;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
