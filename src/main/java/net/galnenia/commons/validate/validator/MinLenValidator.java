/*
 * Accepts any non-String value, null included, and a String only when its length reaches the
 * configured minimum. A failure reports the key cyan.validation.minlen with the name from
 * validation.getShowName and the minimum.
 */
package net.galnenia.commons.validate.validator;

import net.galnenia.commons.util.Message;
import net.galnenia.commons.validate.PropertyValidator;
import net.galnenia.commons.validate.Validation;

/**
 * Checks that a string property value has at least the given number of chars.
 */
public class MinLenValidator extends PropertyValidator {

    public static final String MESSAGE = "cyan.validation.minlen";

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    protected boolean validate(Object value, Object bean) throws Exception {
        if (!(value instanceof String)) return true;
        // Until setValue is called the minimum is 0, so every string passes, even an empty one;
        // with value 3, "abc" passes and "ab" fails.
        return ((String) value).length() >= this.value;
    }

    @Override
    protected Object getMessage(Object value, Object bean, String property, String prefix, Validation validation) throws Exception {
        return new Message(MESSAGE, validation.getShowName(property, this.property, bean), this.value);
    }

    @Override
    public String getValueString() {
        return Integer.toString(value);
    }

}
