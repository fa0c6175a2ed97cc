package net.galnenia.commons.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Typed null markers. Each constant is a distinct instance of its type, so it can be stored where a
 * value of that type is expected and still be told apart (by identity) from a real value: a
 * property set to Null.String is written as SQL NULL. Null.Object is the untyped marker, used by
 * converters to say "handled, and the value is null".
 * <p>
 * The constants are named after their types, so inside this class the type names are only used as
 * types.
 */
@SuppressWarnings({"deprecation", "removal"})
public final class Null {

    /**
     * Marks an object that stands for null as a whole.
     */
    public interface NullValue {
    }

    private Null() {
    }

    // Every marker is made with new, never with a literal or valueOf. Those give shared instances
    // (interned strings, cached boxes), so a real value that equals a marker would pass isNull.
    public static final Object Object = new Object();
    public static final String String = new String("");
    public static final Character Character = new Character('\0');
    public static final Byte Byte = new Byte((byte) 0);
    public static final Short Short = new Short((short) 0);
    public static final Integer Integer = new Integer(0);
    public static final Long Long = new Long(0L);
    public static final Float Float = new Float(0f);
    public static final Double Double = new Double(0d);
    public static final Boolean Boolean = new Boolean(false);
    public static final Date Date = new Date(0L);
    public static final Time Time = new Time(0L);
    public static final Timestamp Timestamp = new Timestamp(0L);
    public static final byte[] ByteArray = new byte[0];
    public static final char[] CharArray = new char[0];
    // One shared stream for all users. It holds no bytes, so any read just gets the end of the
    // stream.
    public static final InputStream Stream = new ByteArrayInputStream(new byte[0]);

    /**
     * True for null, for any of the markers and for a NullValue.
     */
    public static boolean isNull(Object obj) {
        // Identity tests only. The markers equal real values (0, false, time 0), so equals would
        // also match real data.
        return obj == null || obj == Object || obj == String || obj == Character || obj == Byte
                || obj == Short || obj == Integer || obj == Long || obj == Float || obj == Double
                || obj == Boolean || obj == Date || obj == Time || obj == Timestamp
                || obj == ByteArray || obj == CharArray || obj == Stream || obj instanceof NullValue;
    }

    /**
     * The marker for a property type, so that a null can still be bound with its SQL type.
     * Primitives get the marker of their wrapper; java.util.Date and Calendar get the Timestamp
     * marker; a type without a marker gets Null.Object.
     */
    public static Object get(Class<?> c) {
        if (c == String.class) {
            return String;
        } else if (c == int.class || c == Integer.class) {
            return Integer;
        } else if (c == long.class || c == Long.class) {
            return Long;
        } else if (c == boolean.class || c == Boolean.class) {
            return Boolean;
        } else if (c == double.class || c == Double.class) {
            return Double;
        } else if (c == float.class || c == Float.class) {
            return Float;
        } else if (c == short.class || c == Short.class) {
            return Short;
        } else if (c == byte.class || c == Byte.class) {
            return Byte;
        } else if (c == char.class || c == Character.class) {
            return Character;
        } else if (c == Date.class) {
            return Date;
        } else if (c == Time.class) {
            return Time;
        } else if (c == Timestamp.class || c == java.util.Date.class || c == Calendar.class) {
            return Timestamp;
        } else if (c == byte[].class) {
            return ByteArray;
        } else if (c == char[].class) {
            return CharArray;
        } else if (c != null && InputStream.class.isAssignableFrom(c)) {
            return Stream;
        }
        // Also reached for a null class.
        return Object;
    }
}
