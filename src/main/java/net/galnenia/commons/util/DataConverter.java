package net.galnenia.commons.util;

/**
 * Converts values of the types it knows. A method returns null for a type it does not handle, so
 * that another converter can be tried; parse and convert return Null.Object for a handled type
 * whose value cannot be given.
 */
public interface DataConverter {

    /**
     * A null result means c is not handled here; callers must keep it apart from Null.Object.
     */
    Object parse(Class<?> c, String s);

    Object convert(Class<?> c, Object v);

    String toString(Object v);

    String getDataTypeName(Class<?> c);

    boolean isBaseType(Class<?> c);

    boolean isBaseType(Object v);

    boolean isDate(Class<?> c);

    boolean isNumber(Class<?> c);

    boolean isInteger(Class<?> c);

    boolean isString(Class<?> c);
}
