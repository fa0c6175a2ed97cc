package net.galnenia.commons.util;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.galnenia.commons.util.bean.EnumValuesProvider;
import net.galnenia.commons.util.bean.EnumValuesProviderFactory;
import net.galnenia.commons.util.imp.JodaTimeDataConverter;

/**
 * Converts values between types and gives their text forms. Strings, numbers, booleans,
 * characters, dates, enums and arrays are handled here; java.time and joda-time values go through
 * the registered DataConverters. BaseValue objects and objects accepted by a ValueProvider (such as
 * entities) stand for their value; AdvancedEnum instances come from EnumValuesProviders.
 * <p>
 * A text that is not a number gives a NumberFormatException, an unknown enum name an
 * IllegalArgumentException, and a value of a type that cannot become the target a
 * ClassCastException. A date text that no format reads gives null.
 */
public final class DataConvert {

    /**
     * The lists are copy-on-write, so adding a converter or provider does not disturb a conversion
     * that is iterating. The list order is the priority: the java.time converter is asked before
     * the joda-time one.
     */
    private static final List<DataConverter> CONVERTERS = new CopyOnWriteArrayList<DataConverter>(
            Arrays.<DataConverter>asList(Java8TimeDataConverter.getInstance(), JodaTimeDataConverter.getInstance()));
    private static final List<ValueProvider> VALUE_PROVIDERS = new CopyOnWriteArrayList<ValueProvider>();
    private static final List<EnumValuesProviderFactory> ENUM_FACTORIES = new CopyOnWriteArrayList<EnumValuesProviderFactory>();
    /**
     * Provider per AdvancedEnum type; null is cached too for types no factory handles.
     */
    private static final Map<Class, EnumValuesProvider> ENUM_PROVIDERS = new HashMap<Class, EnumValuesProvider>();

    private DataConvert() {
    }

    public static void addValueProvider(ValueProvider provider) {
        VALUE_PROVIDERS.add(provider);
    }

    public static void addEnumValuesProviderFactory(EnumValuesProviderFactory factory) {
        ENUM_FACTORIES.add(factory);
        // Types that no factory handled so far may be handled by the new one.
        synchronized (ENUM_PROVIDERS) {
            ENUM_PROVIDERS.clear();
        }
    }

    // ---------------------------------------------------------------- type tests

    /**
     * The wrapper class of a primitive type; other classes are returned unchanged.
     */
    public static Class getWrapClass(Class c) {
        // void is the only primitive left after these checks.
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return Void.class;
    }

    /**
     * Simple values: primitives and their wrappers, numbers, strings, dates, calendars, enums and
     * the types of the registered converters (java.time and joda-time).
     */
    public static boolean isBaseType(Class c) {
        Class wc = getWrapClass(c);
        if (Number.class.isAssignableFrom(wc) || wc == Boolean.class || wc == Character.class || wc == String.class
                || Date.class.isAssignableFrom(wc) || Calendar.class.isAssignableFrom(wc) || Enum.class.isAssignableFrom(wc)) {
            return true;
        }
        for (DataConverter converter : CONVERTERS) {
            if (converter.isBaseType(c)) return true;
        }
        return false;
    }

    public static boolean isBaseType(Object v) {
        if (v == null) return false;
        // The class test comes first. Converters then get the instance itself, for values whose
        // class alone does not decide.
        if (isBaseType(v.getClass())) return true;
        for (DataConverter converter : CONVERTERS) {
            if (converter.isBaseType(v)) return true;
        }
        return false;
    }

    public static boolean isNumber(Class c) {
        if (Number.class.isAssignableFrom(getWrapClass(c))) return true;
        for (DataConverter converter : CONVERTERS) {
            if (converter.isNumber(c)) return true;
        }
        return false;
    }

    public static boolean isInteger(Class c) {
        Class wc = getWrapClass(c);
        if (wc == Integer.class || wc == Long.class || wc == Short.class || wc == Byte.class || wc == BigInteger.class) return true;
        for (DataConverter converter : CONVERTERS) {
            if (converter.isInteger(c)) return true;
        }
        return false;
    }

    /**
     * Strings and single characters.
     */
    public static boolean isString(Class c) {
        if (c == String.class || c == Character.class || c == char.class) return true;
        for (DataConverter converter : CONVERTERS) {
            if (converter.isString(c)) return true;
        }
        return false;
    }

    public static boolean isDate(Class c) {
        if (Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c)) return true;
        for (DataConverter converter : CONVERTERS) {
            if (converter.isDate(c)) return true;
        }
        return false;
    }

    /**
     * "datetime", "date", "time", "yearmonth", "monthday", "year" or "month" for date types;
     * null for other types.
     */
    public static String getDataTypeName(Class c) {
        if (c == java.sql.Date.class) return "date";
        if (c == Time.class) return "time";
        if (Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c)) return "datetime";
        for (DataConverter converter : CONVERTERS) {
            String name = converter.getDataTypeName(c);
            if (name != null) return name;
        }
        return null;
    }

    /**
     * Whether convertType can turn values of type from into type to.
     */
    public static boolean isConvertable(Class to, Class from) {
        Class wt = getWrapClass(to);
        Class wf = getWrapClass(from);
        // An Object target accepts anything, and wrapping lets Integer fit int.
        if (wt == Object.class || wt.isAssignableFrom(wf)) return true;
        if (wt == String.class) return isBaseType(wf) || wf == char[].class;
        if (isNumber(wt) || wt == Boolean.class) return isNumber(wf) || isString(wf) || wf == Boolean.class || wf.isEnum();
        if (isDate(wt)) return isDate(wf) || isString(wf) || isNumber(wf);
        if (wt == Character.class || wt.isEnum()) return isString(wf) || isInteger(wf);
        // An AdvancedEnum accepts what its value type accepts. For one that is no Value,
        // getValueType gives Object, so every source passes.
        if (AdvancedEnum.class.isAssignableFrom(wt)) return isConvertable(getValueType(wt), from);
        return false;
    }

    /**
     * The type of the value a Value class stands for: the argument of Value&lt;T&gt;, else the
     * return type of its valueOf(). Object for a class that is no Value, such as an AdvancedEnum
     * whose value comes from a ValueProvider.
     */
    public static Class getValueType(Class c) {
        if (!Value.class.isAssignableFrom(c)) return Object.class;
        Type type = getValueTypeArgument(c);
        if (type instanceof Class) return (Class) type;
        // A parameterized argument such as Value<List<String>> gives the raw List.
        if (type instanceof ParameterizedType) return (Class) ((ParameterizedType) type).getRawType();
        try {
            // Reached when the type argument is missing or left as an unresolved type variable.
            return c.getMethod("valueOf").getReturnType();
        } catch (NoSuchMethodException ex) {
            return Object.class;
        }
    }

    /**
     * Walks the generic supertypes of type up to Value and returns its type argument, with type
     * variables replaced by the arguments given on the way down.
     */
    private static Type getValueTypeArgument(Type type) {
        Class c;
        Type[] args = null;
        if (type instanceof ParameterizedType) {
            c = (Class) ((ParameterizedType) type).getRawType();
            args = ((ParameterizedType) type).getActualTypeArguments();
        } else if (type instanceof Class) {
            c = (Class) type;
        } else {
            return null;
        }
        // A raw Value with no type arguments gives null.
        if (c == Value.class) return args == null ? null : args[0];
        // Interfaces are searched before the superclass.
        List<Type> supers = new ArrayList<Type>(Arrays.asList(c.getGenericInterfaces()));
        if (c.getGenericSuperclass() != null) supers.add(c.getGenericSuperclass());
        for (Type s : supers) {
            Class sc = s instanceof ParameterizedType ? (Class) ((ParameterizedType) s).getRawType() : (Class) s;
            if (!Value.class.isAssignableFrom(sc)) continue;
            Type t = getValueTypeArgument(s);
            // A type variable is mapped to the argument given at this level. For example, with
            // A<T> implementing Value<T> and B extending A<Integer>, the walk through A<Integer>
            // finds T and returns Integer.
            if (t instanceof TypeVariable && args != null) {
                TypeVariable[] vars = c.getTypeParameters();
                for (int i = 0; i < vars.length; i++) {
                    if (vars[i].getName().equals(((TypeVariable) t).getName())) return args[i];
                }
            }
            // The first supertype that is a Value decides; later ones are not tried.
            return t;
        }
        return null;
    }

    // ---------------------------------------------------------------- conversion

    /**
     * Converts a value to type c. Null gives null, or the default value of a primitive type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convertType(Class<T> c, Object value) {
        return (T) convert(c, value);
    }

    /**
     * Converts a value to a generic type: Convertable values (parsed JSON) convert themselves,
     * other values are converted to the raw class.
     */
    public static Object convertToType(Type type, Object value) {
        if (value instanceof Convertable) return convertable((Convertable) value, type);
        Class c = type instanceof Class ? (Class) type
                : type instanceof ParameterizedType ? (Class) ((ParameterizedType) type).getRawType() : Object.class;
        return convert(c, value);
    }

    /**
     * Reads a text as type c. Null gives null, or the default of a primitive type; a blank text
     * does the same for every type but String and char[].
     */
    @SuppressWarnings("unchecked")
    public static <T> T convertValue(Class<T> c, String s) {
        return (T) parse(c, s);
    }

    /**
     * Converts each text to the element type c and returns an array of c (a primitive array for
     * a primitive c).
     */
    public static Object convertArray(Class c, String[] values) {
        if (values == null) return null;
        Object array = Array.newInstance(c, values.length);
        for (int i = 0; i < values.length; i++) {
            Array.set(array, i, parse(c, values[i]));
        }
        return array;
    }

    private static Object convert(Class c, Object value) {
        // For example, int.class gives 0 and Integer.class gives null.
        if (value == null) return defaultValue(c);
        Class wc = getWrapClass(c);
        if (wc == Object.class || wc.isInstance(value)) return value;
        if (value instanceof Convertable) return convertable((Convertable) value, c);
        // Text is parsed before the String target case, so a String target never reaches
        // getValueString with text.
        if (value instanceof String) return parse(c, (String) value);
        if (value instanceof char[]) return parse(c, new String((char[]) value));
        if (wc == String.class) return getValueString(value);

        if (Number.class.isAssignableFrom(wc)) {
            Number n = toNumber(value);
            if (n != null) return toNumberType(wc, n);
        } else if (wc == Boolean.class) {
            // Any non-zero number is true, including 0.5.
            if (value instanceof Number) return ((Number) value).doubleValue() != 0;
            if (value instanceof Character) return toBoolean(value);
        } else if (wc == Character.class) {
            // The fraction is cut off: 65.9 becomes 'A'.
            if (value instanceof Number) return (char) ((Number) value).intValue();
        } else if (Date.class.isAssignableFrom(wc) || Calendar.class.isAssignableFrom(wc)) {
            // Numbers are read as epoch milliseconds.
            Long millis = value instanceof Number ? Long.valueOf(((Number) value).longValue()) : toMillis(value);
            if (millis != null) return toDateType(wc, millis);
        } else if (wc.isEnum()) {
            // toEnum either returns a constant or throws; it never falls through to the
            // converters.
            return toEnum(wc, value);
        } else if (AdvancedEnum.class.isAssignableFrom(wc)) {
            EnumValuesProvider provider = getEnumValuesProvider(wc);
            if (provider != null) {
                try {
                    // The value is first converted to the enum's value type, so the text "3" can
                    // find an Integer-valued constant.
                    return provider.getEnumObject(convert(getValueType(wc), valueOf(value)));
                } catch (Exception ex) {
                    ExceptionUtils.wrapException(ex);
                }
            }
        } else if (wc.isArray()) {
            return toArray(wc.getComponentType(), value);
        }

        Object r = convertByConverters(wc, value);
        // Null.Object from a converter means "handled, result is null", which is different from
        // "not handled".
        if (r != null) return Null.isNull(r) ? null : r;
        // Value objects and entities are converted through the value they stand for.
        Object v = valueOf(value);
        // The identity check stops the recursion when valueOf gives back the object itself.
        if (v != value && v != null) return convert(c, v);
        throw new ClassCastException("cannot cast " + value.getClass().getName() + " to " + c.getName());
    }

    private static Object parse(Class c, String s) {
        if (s == null) return defaultValue(c);
        // These targets get the text untrimmed. Trimming applies only to the types below.
        if (c == String.class || c == Object.class || c == CharSequence.class) return s;
        if (c == char[].class) return s.toCharArray();
        if (c == byte[].class) return s.getBytes(StandardCharsets.UTF_8);
        String t = s.trim();
        // A blank text for int gives 0, and for Integer gives null.
        if (t.isEmpty()) return defaultValue(c);
        Class wc = getWrapClass(c);
        // "1.5" read as an Integer throws NumberFormatException, not a rounded value.
        if (wc == Integer.class) return Integer.valueOf(t);
        if (wc == Long.class) return Long.valueOf(t);
        if (wc == Double.class) return Double.valueOf(t);
        if (wc == Float.class) return Float.valueOf(t);
        if (wc == Short.class) return Short.valueOf(t);
        if (wc == Byte.class) return Byte.valueOf(t);
        if (wc == BigDecimal.class) return new BigDecimal(t);
        if (wc == BigInteger.class) return new BigInteger(t);
        if (wc == Boolean.class) return toBoolean(t);
        // Only the first character is kept: "abc" gives 'a'.
        if (wc == Character.class) return t.charAt(0);
        if (Date.class.isAssignableFrom(wc) || Calendar.class.isAssignableFrom(wc)) {
            Date date = DateUtils.toDate(t);
            // A date text that no format reads gives null.
            return date == null ? null : toDateType(wc, date.getTime());
        }
        // Converters come before enums, since java.time.Month reads month numbers from 1.
        for (DataConverter converter : CONVERTERS) {
            Object r = converter.parse(wc, t);
            if (r != null) return Null.isNull(r) ? null : r;
        }
        if (wc.isEnum()) return convertEnum(wc, t);
        if (AdvancedEnum.class.isAssignableFrom(wc)) {
            EnumValuesProvider provider = getEnumValuesProvider(wc);
            if (provider != null) {
                try {
                    return provider.valueOf(t);
                } catch (Exception ex) {
                    ExceptionUtils.wrapException(ex);
                }
            }
        }
        if (wc.isArray()) {
            // For example, "1, 2,3" as int[] gives {1, 2, 3}, and "1,,3" gives {1, 0, 3}. split
            // drops trailing empty items, so "1,2," gives two elements.
            String[] items = t.split(",");
            for (int i = 0; i < items.length; i++) items[i] = items[i].trim();
            return convertArray(wc.getComponentType(), items);
        }
        throw new ClassCastException("cannot convert \"" + s + "\" to " + c.getName());
    }

    private static Object defaultValue(Class c) {
        // A new primitive array holds the zero value: 0, false or '\0'.
        return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0) : null;
    }

    private static Object convertable(Convertable value, Type type) {
        try {
            return value.convert(type);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            // Reached only if wrapException returns instead of throwing.
            return null;
        }
    }

    /**
     * The first converter that handles the target type; null when none does, Null.Object when one
     * does but cannot convert this value.
     */
    private static Object convertByConverters(Class c, Object value) {
        for (DataConverter converter : CONVERTERS) {
            Object r = converter.convert(c, value);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Numbers as they are; booleans as 1 or 0, characters as their code, dates as epoch
     * milliseconds and plain enums as their ordinal. Null for anything else.
     */
    private static Number toNumber(Object v) {
        if (v instanceof Number) return (Number) v;
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof Character) return (int) (Character) v;
        // BaseValue enums are left out so that they convert through their value, not their
        // ordinal.
        if (v instanceof Enum && !(v instanceof BaseValue)) return ((Enum) v).ordinal();
        return toMillis(v);
    }

    private static Long toMillis(Object v) {
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof Calendar) return ((Calendar) v).getTimeInMillis();
        // Converter date types are turned into a Date first to get their milliseconds.
        if (isDate(v.getClass())) {
            Object date = convertByConverters(Date.class, v);
            if (date instanceof Date) return ((Date) date).getTime();
        }
        return null;
    }

    private static Object toNumberType(Class c, Number n) {
        // Narrowing follows Java casts: 300 as a Byte gives 44, and 3e10 as an Integer wraps.
        if (c == Integer.class) return n.intValue();
        if (c == Long.class) return n.longValue();
        if (c == Double.class) return n.doubleValue();
        if (c == Float.class) return n.floatValue();
        if (c == Short.class) return n.shortValue();
        if (c == Byte.class) return n.byteValue();
        if (c == BigDecimal.class) return toBigDecimal(n);
        // The fraction is dropped: 2.7 gives 2.
        if (c == BigInteger.class) return n instanceof BigDecimal ? ((BigDecimal) n).toBigInteger() : toBigDecimal(n).toBigInteger();
        throw new ClassCastException("cannot cast " + n.getClass().getName() + " to " + c.getName());
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) return (BigDecimal) n;
        if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
        // valueOf(double) goes through the shortest decimal text, so 0.1d stays 0.1. A Float is
        // widened first, so 0.1f becomes 0.10000000149011612.
        if (n instanceof Double || n instanceof Float) return BigDecimal.valueOf(n.doubleValue());
        return BigDecimal.valueOf(n.longValue());
    }

    private static Object toDateType(Class c, long millis) {
        if (c == Date.class) return new Date(millis);
        if (c == Timestamp.class) return new Timestamp(millis);
        if (c == java.sql.Date.class) return new java.sql.Date(millis);
        if (c == Time.class) return new Time(millis);
        if (Calendar.class.isAssignableFrom(c)) {
            // The calendar takes the default time zone and locale.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            return calendar;
        }
        throw new ClassCastException("cannot cast a date to " + c.getName());
    }

    private static Object toArray(Class componentType, Object value) {
        Object[] items;
        if (value.getClass().isArray()) {
            // Primitive arrays are boxed element by element. A lone value becomes a one-element
            // array.
            items = boxArray(value);
        } else if (value instanceof Collection) {
            items = ((Collection<?>) value).toArray();
        } else {
            items = new Object[] {value};
        }
        Object array = Array.newInstance(componentType, items.length);
        for (int i = 0; i < items.length; i++) {
            Array.set(array, i, convert(componentType, items[i]));
        }
        return array;
    }

    /**
     * The elements of an array (primitive or not) as an Object[]; any other value becomes a
     * one-element array.
     */
    public static Object[] boxArray(Object value) {
        if (value == null) return null;
        if (!value.getClass().isArray()) return new Object[] {value};
        int n = Array.getLength(value);
        Object[] items = new Object[n];
        for (int i = 0; i < n; i++) {
            items[i] = Array.get(value, i);
        }
        return items;
    }

    public static boolean toBoolean(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String || v instanceof Character) {
            String s = v.toString().trim();
            // Only true, 1, yes, y and on, ignoring case, count as true. "0", "no" and blank text
            // give false.
            return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s)
                    || "on".equalsIgnoreCase(s);
        }
        // Any other object, such as the result of an expression, counts as true.
        return true;
    }

    public static int toInt(Object v) {
        // Null gives 0. Text that is not a number throws NumberFormatException.
        Number n = (Number) convert(Integer.class, v);
        return n == null ? 0 : n.intValue();
    }

    public static long toLong(Object v) {
        Number n = (Number) convert(Long.class, v);
        return n == null ? 0 : n.longValue();
    }

    public static float toFloat(Object v) {
        Number n = (Number) convert(Float.class, v);
        return n == null ? 0 : n.floatValue();
    }

    public static double toDouble(Object v) {
        Number n = (Number) convert(Double.class, v);
        return n == null ? 0 : n.doubleValue();
    }

    public static byte toByte(Object v) {
        Number n = (Number) convert(Byte.class, v);
        return n == null ? 0 : n.byteValue();
    }

    public static int parseInt(String s) {
        // This keeps the NumberFormatException that Integer.parseInt gives for null, while still
        // trimming other text.
        if (s == null) throw new NumberFormatException("null");
        return Integer.parseInt(s.trim());
    }

    public static long parseLong(String s) {
        if (s == null) throw new NumberFormatException("null");
        return Long.parseLong(s.trim());
    }

    public static double parseDouble(String s) {
        if (s == null) throw new NumberFormatException("null");
        return Double.parseDouble(s.trim());
    }

    /**
     * The largest float below f.
     */
    public static float getMaxLessThan(float f) {
        return Math.nextDown(f);
    }

    public static double getMaxLessThan(double d) {
        // The double version of the largest value below d. Negative infinity and NaN come back
        // unchanged.
        return Math.nextDown(d);
    }

    /**
     * The smallest float above f.
     */
    public static float getMinLargerThan(float f) {
        return Math.nextUp(f);
    }

    public static double getMinLargerThan(double d) {
        // The double version of the smallest value above d. Positive infinity and NaN come back
        // unchanged.
        return Math.nextUp(d);
    }

    // ---------------------------------------------------------------- enums

    @SuppressWarnings("unchecked")
    public static <E extends Enum> E[] getEnumValues(Class<E> c) {
        return c.getEnumConstants();
    }

    /**
     * The display text of an enum constant: its toString(), which an enum may override.
     */
    public static String getEnumString(Enum e) {
        return e.toString();
    }

    /**
     * Finds the constant by name, then by the value of a BaseValue enum, then by name ignoring case
     * or by display text, then by ordinal. Null or blank text gives null; an unknown text an
     * IllegalArgumentException.
     */
    public static <E extends Enum> E convertEnum(Class<E> c, String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        E[] values = getEnumValues(c);
        // An exact name wins over a display text or ordinal that happens to equal it.
        for (E e : values) {
            if (e.name().equals(s)) return e;
        }
        if (BaseValue.class.isAssignableFrom(c)) {
            for (E e : values) {
                if (s.equals(getValueString(e))) return e;
            }
        }
        for (E e : values) {
            if (e.name().equalsIgnoreCase(s) || s.equals(e.toString())) return e;
        }
        // Digits only, so the number is never negative. Fewer than ten digits means at most
        // 999999999, which parseInt cannot overflow.
        if (s.chars().allMatch(Character::isDigit) && s.length() < 10) {
            int i = Integer.parseInt(s);
            if (i < values.length) return values[i];
        }
        throw new IllegalArgumentException("no enum constant " + c.getName() + "." + s);
    }

    /**
     * A BaseValue enum matches by its value, any other enum by ordinal for numbers and through its
     * text form otherwise.
     */
    private static Object toEnum(Class c, Object value) {
        // BaseValue enums with numeric values match through the number's text, e.g. 3 as "3", not
        // by ordinal.
        if (value instanceof Number && !BaseValue.class.isAssignableFrom(c)) {
            // intValue cuts off a fraction: 1.9 selects ordinal 1.
            int i = ((Number) value).intValue();
            Enum[] values = getEnumValues(c);
            if (i < 0 || i >= values.length) throw new IllegalArgumentException("no enum constant " + c.getName() + " at " + i);
            return values[i];
        }
        // Enum-to-enum conversion matches by constant name.
        if (value instanceof Enum && !(value instanceof BaseValue)) return convertEnum(c, ((Enum) value).name());
        return convertEnum(c, getValueString(value));
    }

    private static EnumValuesProvider getEnumValuesProvider(Class c) {
        synchronized (ENUM_PROVIDERS) {
            // containsKey is needed because null is cached for types that no factory handles.
            if (ENUM_PROVIDERS.containsKey(c)) return ENUM_PROVIDERS.get(c);
        }
        EnumValuesProvider provider = null;
        // The first factory that returns a provider wins, in order of registration. Factories run
        // outside the lock, so one type's provider may be created more than once.
        for (EnumValuesProviderFactory factory : ENUM_FACTORIES) {
            provider = factory.create(c);
            if (provider != null) break;
        }
        synchronized (ENUM_PROVIDERS) {
            ENUM_PROVIDERS.put(c, provider);
        }
        return provider;
    }

    // ---------------------------------------------------------------- text forms

    /**
     * The value an object stands for: the valueOf() of a BaseValue, the value a ValueProvider gives
     * (an entity's key), or else the object itself.
     */
    public static Object valueOf(Object obj) {
        if (obj instanceof BaseValue) return ((BaseValue) obj).valueOf();
        // Simple values are never offered to the ValueProviders.
        if (obj != null && !isBaseType(obj)) {
            for (ValueProvider provider : VALUE_PROVIDERS) {
                if (provider.accpet(obj)) {
                    try {
                        return provider.getValue(obj);
                    } catch (Exception ex) {
                        ExceptionUtils.wrapException(ex);
                    }
                }
            }
        }
        return obj;
    }

    /**
     * The text that stands for a value and reads back with convertValue: an enum's name (a
     * BaseValue's value), a date in the default format, a plain number, an entity's key. The key of
     * a KeyValue (see toKeyValueList). Null gives null.
     */
    public static String getValueString(Object v) {
        if (v == null) return null;
        if (v instanceof String) return (String) v;
        if (v instanceof BaseValue) return getValueString(((BaseValue) v).valueOf());
        // Converters come before the enum case, so they can give their own text for enum types
        // they handle.
        for (DataConverter converter : CONVERTERS) {
            String s = converter.toString(v);
            if (s != null) return s;
        }
        if (v instanceof Enum) return ((Enum) v).name();
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Number || v instanceof Boolean || v instanceof Character) return v.toString();
        // The java.sql types come before Date because they are subclasses of it.
        if (v instanceof java.sql.Date) return DateUtils.toString((Date) v, DateUtils.getDefaultDateFormat());
        if (v instanceof Time) return DateUtils.toString((Date) v, DateUtils.getDefaultTimeFormat());
        if (v instanceof Timestamp) return DateUtils.toString((Date) v, DateUtils.getDefaultTimestampFormat());
        if (v instanceof Date) return DateUtils.toString((Date) v);
        if (v instanceof Calendar) return DateUtils.toString(((Calendar) v).getTime());
        if (v instanceof char[]) return new String((char[]) v);
        if (v instanceof KeyValue) return ((KeyValue) v).getKey();
        Object value = valueOf(v);
        if (value != v && value != null) return getValueString(value);
        return v.toString();
    }

    /**
     * The display text of a value: an enum's display text, the text of a KeyValue, the value
     * string of other simple values, else the object's toString(). Null gives null.
     */
    public static String toString(Object v) {
        if (v == null) return null;
        // Enums come before the simple-value case, so they give their display text rather than
        // their name.
        if (v instanceof Enum) return getEnumString((Enum) v);
        if (v instanceof KeyValue) return toString(((KeyValue) v).getValue());
        if (v instanceof char[] || isBaseType(v)) return getValueString(v);
        return v.toString();
    }

    /**
     * Formats dates with a date pattern, numbers with a DecimalFormat pattern; other values give
     * their display text.
     */
    public static String format(Object value, String format) {
        if (value == null) return null;
        if (value instanceof Calendar) value = ((Calendar) value).getTime();
        if (value instanceof Date) return DateUtils.toString((Date) value, format);
        if (value instanceof Number) return new DecimalFormat(format).format(value);
        if (value instanceof TemporalAccessor) {
            // An Instant has no date fields for a pattern, so it is placed in the system zone
            // first.
            TemporalAccessor temporal = value instanceof Instant ? ((Instant) value).atZone(ZoneId.systemDefault()) : (TemporalAccessor) value;
            return Java8TimeDataConverter.getFormatter(format).format(temporal);
        }
        // Date types from converters such as joda-time are formatted as a Date.
        if (isDate(value.getClass())) {
            Object date = convertByConverters(Date.class, value);
            if (date instanceof Date) return DateUtils.toString((Date) date, format);
        }
        return toString(value);
    }

    /**
     * Orders two values: null first, numbers by value whatever their class, dates by time, byte
     * arrays unsigned; otherwise the second value is converted to the first one's type.
     */
    @SuppressWarnings("unchecked")
    public static int compare(Object a, Object b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        // Numbers compare across classes: Integer 1 and Long 1 give 0.
        if (a instanceof Number && b instanceof Number) return compareNumber((Number) a, (Number) b);
        // Unsigned order: byte 0xFF sorts after 0x01.
        if (a instanceof byte[] && b instanceof byte[]) return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        if (isDate(a.getClass()) && isDate(b.getClass())) {
            Long t1 = toMillis(a);
            Long t2 = toMillis(b);
            if (t1 != null && t2 != null) return t1.compareTo(t2);
        }
        // b is converted to a's type, which may throw for values that do not convert.
        if (a instanceof Comparable && isBaseType(a)) return ((Comparable) a).compareTo(convert(a.getClass(), b));
        // Neither value is null here, so both texts are non-null.
        return getValueString(a).compareTo(getValueString(b));
    }

    private static int compareNumber(Number a, Number b) {
        // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 are equal.
        if (a instanceof BigDecimal || a instanceof BigInteger || b instanceof BigDecimal || b instanceof BigInteger) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            // Double.compare puts NaN above every value and -0.0 below 0.0.
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
        // Only integral types reach this point, since BigInteger was handled above.
        return Long.compare(a.longValue(), b.longValue());
    }

    /**
     * Turns each item into a KeyValue whose key is the value string of valueExpression and whose
     * value is the display text of textExpression, both evaluated on the item (a null expression
     * means the item itself), e.g. for the options of a select.
     */
    public static List<KeyValue<String>> toKeyValueList(Collection<?> collection, String textExpression, String valueExpression) throws Exception {
        // A null collection throws NullPointerException here.
        List<KeyValue<String>> list = new ArrayList<KeyValue<String>>(collection.size());
        for (Object item : collection) {
            Object value = valueExpression == null ? item : BeanUtils.eval(valueExpression, item, null);
            Object text = textExpression == null ? item : BeanUtils.eval(textExpression, item, null);
            list.add(new KeyValue<String>(getValueString(value), toString(text)));
        }
        return list;
    }
}
