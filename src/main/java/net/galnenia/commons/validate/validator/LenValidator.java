/*
 * Accepts a String property value only when its length equals the configured value, and accepts
 * every non-String value, null included. A failure message carries the key cyan.validation.len,
 * the name from validation.getShowName and the required length.
 */
package net.galnenia.commons.validate.validator;

import net.galnenia.commons.util.Message;
import net.galnenia.commons.validate.PropertyValidator;
import net.galnenia.commons.validate.Validation;

/**
 * 用于验证属性值的字段长度
 */
public class LenValidator extends PropertyValidator {

    public static final String MESSAGE = "cyan.validation.len";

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
        // length counts UTF-16 chars, so with value 2, "ab" passes while "a" and "abc" fail, and a
        // surrogate pair counts as two.
        return ((String) value).length() == this.value;
    }

    @Override
    protected Object getMessage(Object value, Object bean, String property, String prefix, Validation validation) throws Exception {
        return new Message(MESSAGE, validation.getShowName(property, this.property, bean), this.value);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public String getValueString() {
        return Integer.toString(value);
    }

}
