package net.galnenia.nest.ws.wsdl;

/**
 * http:operation; location is the path relative to the port address.
 */
public class WsdlHttpOperation implements WsdlBindingOperationImp {
    /**
     * May hold "(part)" placeholders that urlReplacement fills.
     */
    private String location;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
