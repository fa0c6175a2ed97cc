package net.galnenia.nest.ws.wsdl;

/**
 * soap:body; parts names the message parts carried in the body, null meaning all of them.
 */
public class WsdlSoapBody extends WsdlSoapPart {
    private String[] parts;

    public String[] getParts() {
        return parts;
    }

    /**
     * The array is kept, not copied, so later changes to it show here.
     */
    public void setParts(String[] parts) {
        this.parts = parts;
    }
}
