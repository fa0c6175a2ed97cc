/*
 * Presents a JSON array whose elements are kept as per-element JsonParser entries and parsed only
 * on request. The typed get methods all funnel into get(int, Type, T), which extracts an element
 * once, passes it this array's properties and property, and refuses a second extraction of the
 * same index. The conversion paths (toArray, toCollection, convert, getByPath) call the parsers'
 * own parse methods instead and skip that once-only check. Because get(int) is also the
 * AbstractList accessor, list-style reads such as iteration go through the extracting path.
 */
package net.galnenia.commons.util.json;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilException;

public class JsonArray extends AbstractList<Object> implements JsonType {

    /**
     * Passed unchanged to each extracting parse, together with property, so element parsing can
     * use the surrounding context.
     */
    private String properties;
    private String property;
    /**
     * One parser per element, in order; entries may be null, and every reader here checks for
     * that. The constructor stores the caller's list itself, so set(int, String) writes into that
     * same list.
     */
    private List<JsonParser> values;

    JsonArray(String properties, String name, List<JsonParser> values) {
        this.properties = properties;
        this.property = name;
        this.values = values;
    }

    /**
     * Counts null entries as well.
     */
    public int size() {
        return values.size();
    }

    public <T> T get(int index, Type type, T obj) throws Exception {
        JsonParser parser = values.get(index);
        if (parser == null) return null;
        // Guards the once-only rule: a parser that has already produced its value cannot be
        // extracted again through this method.
        if (parser.isParsed()) throw new UtilException(index + " in the array have been extracted");
        // The true argument and trailing null are passed as given; obj lets the caller supply an
        // existing instance for the parser to fill.
        return parser.parse(type, obj, true, properties, property, null);
    }

    public <T> T get(int index, String type, T obj) throws Exception {
        return get(index, BeanUtils.getTypeForName(type), obj);
    }

    public <T> T get(int index, Type type) throws Exception {
        return get(index, type, null);
    }

    public <T> T get(int index, String type) throws Exception {
        return get(index, type, null);
    }

    public <T> T get(int index, Class<T> c, T obj) throws Exception {
        return get(index, (Type) c, obj);
    }

    public <T> T get(int index, Class<T> c) throws Exception {
        return this.get(index, c, (T) null);
    }

    @Override
    public Object get(int index) {
        // Reads the element as Object.class, which also marks it extracted, so a second get of the
        // same index fails and ends up in the catch.
        try {
            return get(index, Object.class);
        } catch (Exception ex) {
            // Checked exceptions cannot escape List.get, so they are handed to
            // ExceptionUtils.wrapException; null is returned only when that call returns normally.
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }

    /*
     * 用于获取指定位置的 JSON Object
     */
    public JsonObject getJsonObject(int index) throws Exception {
        return get(index, JsonObject.class);
    }

    /*
     * 用于获取指定位置的 JSON Array
     */
    public JsonArray getJsonArray(int index) throws Exception {
        return get(index, JsonArray.class);
    }

    public String getString(int index) throws Exception {
        return get(index, String.class);
    }

    public int getInt(int index) throws Exception {
        // The Integer result is unboxed, so a null element entry makes this throw
        // NullPointerException; the same holds for the other primitive getters.
        return get(index, Integer.class);
    }

    public long getLong(int index) throws Exception {
        return get(index, Long.class);
    }

    public double getDouble(int index) throws Exception {
        return get(index, Double.class);
    }

    public float getFloat(int index) throws Exception {
        return get(index, Float.class);
    }

    public byte getByte(int index) throws Exception {
        return get(index, Byte.class);
    }

    public short getShort(int index) throws Exception {
        return get(index, Short.class);
    }

    public char getChar(int index) throws Exception {
        return get(index, Character.class);
    }

    public Date getDate(int index) throws Exception {
        return get(index, Date.class);
    }

    public <T> T[] getArray(int index, Type elementType) throws Exception {
        // Asks BeanUtils for the array type whose component is elementType and extracts the
        // element as that type, so an element holding a JSON array such as [1,2] read with
        // Integer.class becomes an Integer[].
        return (T[]) get(index, BeanUtils.getArrayType(elementType));
    }

    public <T> T[] getArray(int index, String elementType) throws Exception {
        return getArray(index, BeanUtils.getTypeForName(elementType));
    }

    public <T> T[] getArray(int index, Class<T> elementType) throws Exception {
        return getArray(index, (Type) elementType);
    }

    public String[] getStringArray(int index) throws Exception {
        return get(index, String[].class);
    }

    public int[] getIntArray(int index) throws Exception {
        return get(index, int[].class);
    }

    public long[] getLongArray(int index) throws Exception {
        return get(index, long[].class);
    }

    public float[] getFloatArray(int index) throws Exception {
        return get(index, float[].class);
    }

    public double[] getDoubleArray(int index) throws Exception {
        return get(index, double[].class);
    }

    public byte[] getByteArray(int index) throws Exception {
        return get(index, byte[].class);
    }

    public short[] getShortArray(int index) throws Exception {
        return get(index, short[].class);
    }

    public char[] getCharArray(int index) throws Exception {
        return get(index, char[].class);
    }

    public Date[] getDateArray(int index) throws Exception {
        return get(index, Date[].class);
    }

    /*
     * 将当前的 JSON 数组转换为指定类型的数组对象(可以再次强转为对应元素的数组)
     */
    public <T> T toArray(Type type) throws Exception {
        // type is the component type, so toArray(int.class) creates an int[] of size n through
        // Array.newInstance and the result can be cast to int[].
        Class c = BeanUtils.toClass(type);
        int size = values.size();
        Object array = Array.newInstance(c, size);
        for (int i = 0; i < size; i++) {
            // This uses parse(type) and not the extracting get, so it ignores the once-only check.
            // A null element parser leaves the entry at its default value.
            JsonParser parser = values.get(i);
            if (parser != null) Array.set(array, i, parser.parse(type));
        }

        return (T) array;
    }

    /*
     * 将当前的 JSON 数组转换为指定类型的集合对象
     */
    public <T> T toCollection(Type collectionType) throws Exception {
        int size = values.size();
        // Each element is parsed as the collection's element type, and a null parser adds a null
        // entry, so the result has as many entries as size().
        Type elementType = BeanUtils.getCollectionElementType(collectionType);
        Collection c = CollectionUtils.createCollection(collectionType, size);

        for (JsonParser value : values) {
            c.add(value == null ? null : value.parse(elementType));
        }

        return (T) c;
    }

    public Object convert(Type type) throws Exception {
        Class c = BeanUtils.toClass(type);
        // Object yields the array itself; array and collection targets go through the matching
        // converters with the element type resolved.
        if (c == Object.class) return this;
        if (c.isArray()) return toArray(BeanUtils.getArrayElementType(type));
        if (Collection.class.isAssignableFrom(c)) return toCollection(type);

        // A String target returns the text of the parser list itself rather than any single
        // element.
        if (type == String.class) return values.toString();
        // For any other type only the first element is parsed; an empty array gives null.
        if (values.size() > 0) return values.get(0).parse(type);

        return null;
    }

    public String[] toStringArray() throws Exception {
        return (String[]) toArray(String.class);
    }

    public int[] toIntArray() throws Exception {
        return (int[]) toArray(int.class);
    }

    public long[] toLongArray() throws Exception {
        return (long[]) toArray(long.class);
    }

    public float[] toFloatArray() throws Exception {
        return (float[]) toArray(float.class);
    }

    public double[] toDoubleArray() throws Exception {
        return (double[]) toArray(double.class);
    }

    public byte[] toByteArray() throws Exception {
        return (byte[]) toArray(byte.class);
    }

    public short[] getShortArray() throws Exception {
        return (short[]) toArray(short.class);
    }

    public char[] getCharArray() throws Exception {
        return (char[]) toArray(char.class);
    }

    public Date[] getDateArray() throws Exception {
        return (Date[]) toArray(Date.class);
    }

    @Override
    public Object getByPath(List<Object> items) throws Exception {
        return getByPath(items, 0, false);
    }

    @Override
    public Object getByPath(List<Object> items, boolean ignoreCase) throws Exception {
        return getByPath(items, 0, ignoreCase);
    }

    @Override
    public Object getByPath(String path) throws Exception {
        return getByPath(path, false);
    }

    @Override
    public Object getByPath(String path, boolean ignoreCase) throws Exception {
        return getByPath(JsonUtils.parsePath(path), ignoreCase);
    }

    @Override
    public Object getByPath(List<Object> items, int index) throws Exception {
        return getByPath(items, index, false);
    }

    @Override
    public Object getByPath(List<Object> items, int index, boolean ignoreCase) throws Exception {
        // Reaching the end of the path, or having no path at all, means this array is the answer.
        if (items == null || items.size() == index) return this;

        Object item = items.get(index);
        // Only Integer steps can index an array; a name step yields null, as does an index at or
        // past size().
        if (item instanceof Integer == false) return null;
        int x = (Integer) item;
        if (values.size() <= x) return null;

        JsonParser parser = values.get(x);
        Object obj = parser == null ? null : parser.parse();
        // For items [1, "name"] with index 0, element 1 is parsed, index becomes 1, and if that
        // element is a JsonType the lookup of "name" continues inside it.
        index += 1;
        if (index == items.size()) return obj;

        if (obj instanceof JsonType) {
            return ((JsonType) obj).getByPath(items, index, ignoreCase);
        } else {
            return null;
        }
    }

    @Override
    public List<JsonVarPath> getVars() throws Exception {
        // Starts as null and is threaded through JsonUtils.getVars with each element and its
        // position, so an empty array returns null.
        List<JsonVarPath> vars = null;

        for (int i = 0, n = values.size(); i < n; i++) {
            vars = JsonUtils.getVars(vars, values.get(i), i);
        }

        return vars;
    }

    public void set(int index, String s) {
        // Replaces the element with a new parser over the raw text s; other elements are
        // untouched.
        values.set(index, new JsonParser(s));
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("[");
        // Each entry's own string form is joined with commas inside brackets.
        StringUtils.concat(values, ",", buffer);
        buffer.append("]");

        return buffer.toString();
    }

}
