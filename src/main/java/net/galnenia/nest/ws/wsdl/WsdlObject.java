package net.galnenia.nest.ws.wsdl;

/**
 * A named WSDL item; the namespace is the target namespace of the document that holds it.
 */
public class WsdlObject {
    /**
     * Protected, so subclasses can set the fields without going through the setters.
     */
    protected String name;
    protected String namespace;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
