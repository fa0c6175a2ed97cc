package net.galnenia.nest.ws.xsd;

/**
 * Holds the occurrence bounds of a particle; both default to 1, and a negative maxOccurs means
 * unbounded.
 */
public abstract class AbstractElemenetBase implements XsdElementBase {
    /**
     * The setters accept any value; a minOccurs above a non-negative maxOccurs is not rejected.
     */
    protected int maxOccurs = 1;
    protected int minOccurs = 1;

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
}
