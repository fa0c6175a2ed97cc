package net.galnenia.proteus.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An attribute value as literal and expression pieces, e.g. 'a${x}b' as "a", x, "b".
 */
public class AttributeValue {
    private final List<AttributeItem> value;

    public AttributeValue(List<AttributeItem> value) {
        this.value = value;
    }

    public AttributeValue(AttributeItem item) {
        // Copied into an ArrayList so pieces can still be added, which the singleton list would
        // refuse.
        this.value = new ArrayList<AttributeItem>(Collections.singletonList(item));
    }

    public List<AttributeItem> getValue() {
        return value;
    }

    /**
     * The value as one expression: a lone expression as it is, otherwise the pieces joined with
     * '+', literals quoted, e.g. 'a'+(x)+'b'.
     */
    public String toEl() {
        // A lone expression is returned bare, so joining with '+' does not turn its value into a
        // string.
        if (value.size() == 1 && value.get(0).isEl()) {
            return value.get(0).getS();
        }
        // No pieces at all gives the empty string literal.
        if (value.isEmpty()) {
            return "''";
        }
        StringBuilder buffer = new StringBuilder();
        for (AttributeItem item : value) {
            if (buffer.length() > 0) {
                buffer.append('+');
            }
            if (item.isEl()) {
                buffer.append('(').append(item.getS()).append(')');
            } else {
                // Backslashes are doubled before quotes are escaped, or the backslash added for a
                // quote would be doubled too. For example, it's becomes 'it\'s'.
                buffer.append('\'').append(item.getS().replace("\\", "\\\\").replace("'", "\\'")).append('\'');
            }
        }
        return buffer.toString();
    }

    /**
     * The value as written in a template, expressions as ${...}.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (AttributeItem item : value) {
            if (item.isEl()) {
                buffer.append("${").append(item.getS()).append('}');
            } else {
                buffer.append(item.getS());
            }
        }
        return buffer.toString();
    }
}
