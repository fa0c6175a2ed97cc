package net.galnenia.commons.util;

/**
 * An object that is serialized as a single value, the one valueOf returns.
 */
public interface BaseValue {

    /**
     * Serializers write this value in place of the object.
     */
    Object valueOf();
}
