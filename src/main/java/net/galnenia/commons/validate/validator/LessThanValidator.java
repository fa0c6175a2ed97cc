/*
 * A strict upper-bound check on Number values; the bound text set by setValue is parsed again on
 * each validate call and also fills the failure message.
 */
package net.galnenia.commons.validate.validator;

import java.math.BigDecimal;

import net.galnenia.commons.util.Message;
import net.galnenia.commons.validate.PropertyValidator;
import net.galnenia.commons.validate.Validation;

/**
 * Checks that a number property value is less than the given bound.
 */
public class LessThanValidator extends PropertyValidator {

    public static final String MESSAGE = "cyan.validation.lessthan";

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    protected boolean validate(Object value, Object bean) throws Exception {
        // Non-Number values, including null, always pass this check.
        if (!(value instanceof Number)) return true;
        // A Double 9.99 against bound "10" compares below and passes; 10 or 10.0 compares equal,
        // since BigDecimal.compareTo ignores scale, and fails.
        return new BigDecimal(value.toString()).compareTo(new BigDecimal(this.value)) < 0;
    }

    @Override
    protected Object getMessage(Object value, Object bean, String property, String prefix, Validation validation) throws Exception {
        // The message gets the shown name of the property and the bound as written.
        return new Message(MESSAGE, validation.getShowName(property, this.property, bean), this.value);
    }

    @Override
    public String getValueString() {
        return value;
    }

}
