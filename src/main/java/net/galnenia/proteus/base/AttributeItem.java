package net.galnenia.proteus.base;

/**
 * One piece of an attribute value: literal text, or an expression when el is set.
 */
public class AttributeItem {
    /**
     * Expression text is kept without the ${ } marks; toString adds them back.
     */
    private final String s;
    private final boolean el;

    public AttributeItem(String s, boolean el) {
        this.s = s;
        this.el = el;
    }

    public String getS() {
        return s;
    }

    public boolean isEl() {
        return el;
    }
}
