package net.galnenia.commons.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The whole string value must match this regular expression.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Pattern {

    // Must match the whole value, so no ^ or $ is needed: "[0-9]+" rejects "a1".
    String value();
}
