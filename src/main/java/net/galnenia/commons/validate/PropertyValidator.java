package net.galnenia.commons.validate;

import net.galnenia.commons.util.StringUtils;

/**
 * A check on one property value, built by a ValidatorParser from an annotation whose attributes
 * were copied into the validator's setters.
 */
public abstract class PropertyValidator {

    /**
     * Name of the property (field, getter or parameter) the validator was declared on.
     */
    protected String property;

    /**
     * Returns true when the value passes; bean is the object that holds the property.
     */
    protected abstract boolean validate(Object value, Object bean) throws Exception;

    /**
     * The failure message, a Message or a plain String. property is the full path of the property
     * and prefix the path of the bean holding it ("" at the top).
     */
    protected abstract Object getMessage(Object value, Object bean, String property, String prefix, Validation validation) throws Exception;

    /**
     * The validator's bound as text, or null when it has none.
     */
    public String getValueString() {
        // With null, toString shows only the name.
        return null;
    }

    /**
     * The validator's name (the class name without "Validator", first letter lower) followed by
     * its bound in brackets, e.g. len(5).
     */
    @Override
    public String toString() {
        String name = getClass().getSimpleName();
        if (name.endsWith("Validator")) {
            // LenValidator with bound 5 gives "len(5)"; a class name without the suffix is kept
            // whole.
            name = name.substring(0, name.length() - "Validator".length());
        }
        name = StringUtils.firstLetterLower(name);
        String value = getValueString();
        return value == null ? name : name + "(" + value + ")";
    }
}
