package net.galnenia.proteus;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered run of template elements, rendered one after the other.
 */
public class ElementList implements TemplateElement {
    private final List<TemplateElement> elements = new ArrayList<TemplateElement>();
    private int line;

    public List<TemplateElement> getElements() {
        return elements;
    }

    public void add(TemplateElement element) {
        elements.add(element);
    }

    /**
     * Takes the elements from index to the end out of this list and gives them as a new list.
     */
    public ElementList remove(int index) {
        // For example, on [a, b, c], remove(1) leaves [a] here and returns [b, c], whose line is
        // b's.
        ElementList list = new ElementList();
        List<TemplateElement> tail = elements.subList(index, elements.size());
        list.elements.addAll(tail);
        // Clearing the subList view removes the tail from this list, so it must come after the
        // copy.
        tail.clear();
        if (!list.elements.isEmpty()) {
            list.line = list.elements.get(0).getLine();
        }
        return list;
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
        StringBuilder buffer = new StringBuilder();
        for (TemplateElement element : elements) {
            buffer.append(element);
        }
        return buffer.toString();
    }
}
