package net.galnenia.nest.ws.xsd;

/**
 * The xs:any element wildcard; namespace and processContents stay null unless the schema sets
 * them, so the XSD defaults apply.
 */
public class XsdAny extends AbstractElemenetBase implements XsdAnyBase {
    private String namespace;
    private ProcessContents processContents;

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Null is a valid answer here; callers must apply the XSD default themselves.
     */
    @Override
    public ProcessContents getProcessContents() {
        return processContents;
    }

    @Override
    public void setProcessContents(ProcessContents processContents) {
        this.processContents = processContents;
    }
}
