/*
 * Template text held in a mutable StringBuilder that getBuffer exposes, so callers can edit it in
 * place and toString shows the edits; line is 0 until set.
 */
package net.galnenia.proteus;

/**
 * Plain template text, written out as it is.
 */
public class StringElement implements TemplateElement {
    private final StringBuilder buffer;
    private int line;

    public StringElement(String s) {
        buffer = new StringBuilder(s);
    }

    public StringBuilder getBuffer() {
        return buffer;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public void setLine(int line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
