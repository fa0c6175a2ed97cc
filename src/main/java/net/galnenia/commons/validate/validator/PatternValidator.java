/*
 * A full-match regular expression check: setValue keeps the text and compiles it once, validate
 * reuses the compiled Pattern, and the text goes into the failure message.
 */
package net.galnenia.commons.validate.validator;

import java.util.regex.Pattern;

import net.galnenia.commons.util.Message;
import net.galnenia.commons.validate.PropertyValidator;
import net.galnenia.commons.validate.Validation;

/**
 * Checks that a string property value matches a regular expression as a whole.
 */
public class PatternValidator extends PropertyValidator {

    public static final String MESSAGE = "cyan.validation.pattern";

    private String value;

    private Pattern pattern;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        // Compiling here means a bad expression throws PatternSyntaxException when the bound is
        // set, not during validation.
        this.pattern = Pattern.compile(value);
    }

    @Override
    protected boolean validate(Object value, Object bean) throws Exception {
        if (!(value instanceof String)) return true;
        // matches needs the whole string: "[0-9]+" passes "123" but fails "a1"; non-String values
        // pass above.
        return pattern.matcher((String) value).matches();
    }

    @Override
    protected Object getMessage(Object value, Object bean, String property, String prefix, Validation validation) throws Exception {
        return new Message(MESSAGE, validation.getShowName(property, this.property, bean), this.value);
    }

    @Override
    public String getValueString() {
        return value;
    }

}
