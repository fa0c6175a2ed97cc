package net.galnenia.commons.util;

import java.util.Arrays;

/**
 * A value made of several parts, such as a composite key. Two are equal when their parts are.
 */
public class ComplexValue<T> {

    /**
     * The array is stored as given, not copied. Changing an element after the object is used as a
     * hash key changes its hash code.
     */
    private final T[] values;

    public ComplexValue(T[] values) {
        this.values = values;
    }

    public T[] getValues() {
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        // deepEquals compares nested arrays by content, not by reference.
        return obj instanceof ComplexValue && Arrays.deepEquals(values, ((ComplexValue<?>) obj).values);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.deepToString(values);
    }
}
