package net.galnenia.commons.util;

/**
 * A BaseValue with a typed value, usually implemented by enums whose constants stand for a value
 * of type T (for example a lower-case name). The type argument T is the value type.
 */
public interface Value<T> extends BaseValue {

    /**
     * Overridden with the return type T, so callers need no cast.
     */
    @Override
    T valueOf();
}
