package net.galnenia.nest.ws.xsd;

/**
 * An element declaration or element ref; it occurs once by default, and a negative maxOccurs
 * means unbounded.
 */
public class XsdElement extends XsdNode implements XsdElementBase {
    /**
     * Negative maxOccurs stands for unbounded, so a test like maxOccurs > 1 misses unbounded
     * elements; check for a negative value first.
     */
    private int maxOccurs = 1;
    private int minOccurs = 1;
    private boolean nillable;

    @Override
    public int getMaxOccurs() {
        return maxOccurs;
    }

    @Override
    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    @Override
    public int getMinOccurs() {
        return minOccurs;
    }

    @Override
    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public boolean isNillable() {
        return nillable;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * Copies the fields one by one, like XsdAttribute; extended attributes are not copied.
     */
    @Override
    public XsdRef clone() {
        // Any field added to this class or its parents must be copied here too, or clones lose it.
        XsdElement c = new XsdElement();
        c.name = this.name;
        c.targetNamespace = this.targetNamespace;
        c.type = this.type;
        c.defaultValue = this.defaultValue;
        c.fixed = this.fixed;
        c.form = this.form;
        c.maxOccurs = this.maxOccurs;
        c.minOccurs = this.minOccurs;
        c.nillable = this.nillable;
        return c;
    }
}
