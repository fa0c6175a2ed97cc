package net.galnenia.proteus.base;

import net.galnenia.proteus.TemplateElement;

/**
 * A named part of a template (the body of a tag with a "segment" attribute) that can also be run
 * on its own, e.g. to refresh part of a page.
 */
public class SegmentElement implements TemplateElement {
    private final String name;
    private final TemplateElement element;
    private int line;

    public SegmentElement(String name, TemplateElement element) {
        this.name = name;
        this.element = element;
    }

    public String getName() {
        return name;
    }

    public TemplateElement getElement() {
        return element;
    }

    /**
     * The name of the method that runs the segment in a compiled template.
     */
    public static String getElementName(String segment) {
        StringBuilder buffer = new StringBuilder("segment$");
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            buffer.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        return buffer.toString();
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public void setLine(int line) {
        this.line = line;
    }
}
