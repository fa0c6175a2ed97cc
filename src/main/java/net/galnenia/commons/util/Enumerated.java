package net.galnenia.commons.util;

/**
 * Maps the constants of an enum to the values they are stored as, and back.
 * <p>
 * values[i] belongs to the constant with ordinal i and is converted to the value type. A constant
 * without a value gets its name() when the value type is String, or its ordinal when the value type
 * is a number; otherwise it has no value. Without a value type, the type of the given values is
 * used, and Integer (the ordinal) when no values are given.
 */
@SuppressWarnings("rawtypes")
public class Enumerated<E extends Enum> {

    private final E[] constants;
    private final Class valueType;
    private final Object[] values;

    public Enumerated(Class<E> type, Class valueType, Object[] values) throws Exception {
        this.constants = type.getEnumConstants();
        if (valueType == null && values != null) {
            for (Object value : values) {
                if (value != null) {
                    valueType = value.getClass();
                    break;
                }
            }
        }
        if (valueType == null) {
            // Without values to infer a type from, constants are stored by ordinal.
            valueType = Integer.class;
        }
        this.valueType = valueType;
        this.values = new Object[constants.length];
        for (int i = 0; i < constants.length; i++) {
            // Missing trailing values fall back to the defaults below; values past the last
            // constant are ignored.
            Object value = values != null && i < values.length ? values[i] : null;
            if (value == null) {
                if (valueType == String.class) {
                    value = constants[i].name();
                } else if (isNumber(valueType)) {
                    value = DataConvert.convertType(valueType, constants[i].ordinal());
                }
            } else if (!valueType.isInstance(value)) {
                // Stored values share one type so that equals in getEnumValue can match them.
                value = DataConvert.convertType(valueType, value);
            }
            this.values[i] = value;
        }
    }

    public Class getValueType() {
        return valueType;
    }

    /**
     * The stored values in ordinal order.
     */
    public Object[] getValues() {
        // This is the array itself, so writing to it changes what getValue and getEnumValue
        // return.
        return values;
    }

    /**
     * The stored value of a constant; null for null or a constant without a value.
     */
    public Object getValue(E e) {
        return e == null ? null : values[e.ordinal()];
    }

    /**
     * The constant stored as the value, after converting it to the value type; null when none is.
     */
    public E getEnumValue(Object value) {
        // Converted first because equals is type strict: Integer 1 never equals Long 1.
        if (value != null && !valueType.isInstance(value)) {
            value = DataConvert.convertType(valueType, value);
        }
        if (value == null) {
            return null;
        }
        // When two constants share a value, the lower ordinal wins.
        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i])) {
                return constants[i];
            }
        }
        return null;
    }

    private static boolean isNumber(Class c) {
        // Primitive classes are listed since Number.class.isAssignableFrom is false for them.
        return Number.class.isAssignableFrom(c) || c == int.class || c == long.class || c == short.class
                || c == byte.class || c == double.class || c == float.class;
    }
}
