package net.galnenia.proteus.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag attribute as parsed: name, an optional condition expression (the attribute is written
 * only when it is true) and the value, which has no items for an attribute without one.
 */
public class TagAttribute {
    private final String name;
    private final String condition;
    private AttributeValue value;

    public TagAttribute(String name, String condition, List<AttributeItem> value) {
        this.name = name;
        this.condition = condition;
        this.value = new AttributeValue(value == null ? new ArrayList<AttributeItem>() : value);
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }

    public AttributeValue getValue() {
        return value;
    }

    public void setValue(AttributeValue value) {
        this.value = value;
    }

    /**
     * The value as written, expressions as ${...}; null when there is no value.
     */
    public String getString() {
        return value.getValue().isEmpty() ? null : value.toString();
    }
}
