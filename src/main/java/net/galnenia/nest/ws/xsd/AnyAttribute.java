/*
 * Keeps the namespace and processContents of an xs:anyAttribute as the schema gives them, null
 * when unset; unlike XsdAny it has no occurrence bounds, since it does not extend
 * AbstractElemenetBase.
 */
package net.galnenia.nest.ws.xsd;

/**
 * The xs:anyAttribute wildcard of an attribute list.
 */
public class AnyAttribute implements XsdAttributeBase, XsdAnyBase {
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

    @Override
    public ProcessContents getProcessContents() {
        return processContents;
    }

    @Override
    public void setProcessContents(ProcessContents processContents) {
        this.processContents = processContents;
    }
}
