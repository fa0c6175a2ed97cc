package net.galnenia.proteus;

/**
 * A parsed template: its element tree and the modification time of its source.
 */
public class Template {
    private final ElementList elements;
    /**
     * Stays 0 until the loader sets it after parsing.
     */
    private long lastModified;

    public Template(ElementList elements) {
        this.elements = elements;
    }

    public ElementList getElements() {
        return elements;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
