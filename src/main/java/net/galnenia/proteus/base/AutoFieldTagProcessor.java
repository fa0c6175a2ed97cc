package net.galnenia.proteus.base;

import java.util.Iterator;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.TypeValue;

/**
 * Processor for a form field (input, select, textarea) whose "name" is a property of the model or
 * of a scope object: an input gets the value, a checkbox or radio is checked when its value
 * matches, a textarea gets the value as body, and options of a select are selected by their
 * value. The name becomes the full property path.
 */
public class AutoFieldTagProcessor extends TagProcessor {
    private String expression;
    private TypeValue typeValue;

    @Override
    public boolean doStart() throws Exception {
        expression = getString("name");
        if (!StringUtils.isEmpty(expression)) {
            // A non-null key is the full property path and replaces the name written in the tag.
            KeyValue<TypeValue> keyValue = getContext().getExpressionTypeValue(expression, true);
            if (keyValue != null) {
                typeValue = keyValue.getValue();
                if (keyValue.getKey() != null) {
                    getTagInfo().put("name", keyValue.getKey());
                }
            }
        }
        // typeValue stays null when name is empty or does not resolve; the tag is then written
        // without a value.
        Object value = typeValue == null ? null : typeValue.getValue();
        String tagName = getTagName().toLowerCase();
        if ("input".equals(tagName) && value != null) {
            String type = getString("type");
            // A missing type is treated as text, as in HTML.
            type = type == null ? "text" : type.toLowerCase();
            if ("checkbox".equals(type) || "radio".equals(type)) {
                String v = getString("value");
                // A checked attribute already in the tag wins. Without a value attribute, only
                // Boolean.TRUE checks the box; with one, the value or one of its items must equal
                // it.
                if (!getTagInfo().containsKey("checked") && (v == null ? Boolean.TRUE.equals(value) : matches(v))) {
                    getTagInfo().put("checked", null);
                }
            } else if (!getTagInfo().containsKey("value") && !"password".equals(type) && !"file".equals(type)
                    && (value instanceof CharSequence || DataConvert.isBaseType(value))) {
                // Reached only when the tag has no value of its own, the type is not password or
                // file, and the value is text or a simple value.
                getTagInfo().put("value", DataConvert.toString(value));
            }
        } else if ("textarea".equals(tagName) && value != null) {
            // The escaped value becomes the body, and returning false skips the template's own
            // body.
            defaultDoStart();
            getContext().write(HtmlUtils.escapeTextAreaContent(DataConvert.toString(value)));
            return false;
        }
        defaultDoStart();
        return true;
    }

    /**
     * Whether the field's value, or one of its values, has that text.
     */
    boolean matches(String text) {
        Object value = typeValue == null ? null : typeValue.getValue();
        if (value == null) {
            return false;
        }
        // A CharSequence is compared whole; other values are compared item by item when
        // getIterator gives an iterator.
        Iterator<?> iterator = value instanceof CharSequence ? null : CollectionUtils.getIterator(value);
        if (iterator == null) {
            return text.equals(DataConvert.getValueString(value));
        }
        while (iterator.hasNext()) {
            if (text.equals(DataConvert.getValueString(iterator.next()))) {
                return true;
            }
        }
        return false;
    }

    public String getExpression() {
        return expression;
    }

    public TypeValue getTypeValue() {
        return typeValue;
    }
}
