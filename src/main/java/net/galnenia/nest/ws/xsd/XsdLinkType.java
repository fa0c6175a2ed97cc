package net.galnenia.nest.ws.xsd;

/**
 * A type referred to by namespace and name that was not declared yet when it was met; the real
 * type is looked up in the schemas on use.
 */
public class XsdLinkType extends AbstractXsdType {
    private Schemas schemas;
    private XsdType realType;

    public void setSchemas(Schemas schemas) {
        this.schemas = schemas;
    }

    /**
     * Caches the type once found; gives null while it cannot be resolved, and tries again on the
     * next call.
     */
    public synchronized XsdType getRealType() {
        // With schemas never set, every call gives null. Once a type is found it is kept, even if
        // the schemas change later.
        if (realType == null && schemas != null) {
            realType = schemas.getXsdObject(targetNamespace, name, XsdType.class);
        }
        return realType;
    }
}
