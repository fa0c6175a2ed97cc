package net.galnenia.thunwind.storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Inputable;
import net.galnenia.thunwind.map.ColumnMap;

/**
 * Turns column values into file content and back; text is stored in UTF-8.
 */
final class FileValues {

    private FileValues() {
    }

    /**
     * An Inputable passes through unchanged and a stream is wrapped without being read. Text in
     * char arrays becomes UTF-8 bytes, and any other value is stored as the UTF-8 bytes of its
     * DataConvert string.
     */
    static Inputable toInputable(Object value) {
        if (value instanceof Inputable) {
            return (Inputable) value;
        } else if (value instanceof InputStream) {
            return new Inputable.StreamInput((InputStream) value);
        } else if (value instanceof byte[]) {
            return new Inputable.ByteInput((byte[]) value);
        } else if (value instanceof char[]) {
            return new Inputable.ByteInput(new String((char[]) value).getBytes(StandardCharsets.UTF_8));
        }
        return new Inputable.ByteInput(DataConvert.getValueString(value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The content as the type the column is read as (its serialize type when serialized).
     */
    static Object toValue(Inputable input, ColumnMap columnMap) throws Exception {
        // A serialized column's file holds the serialized form, so the serialize type is used
        // instead of the column type.
        Class type = columnMap.getSerializer() != null ? columnMap.getSerializeType() : columnMap.getType();
        if (type == Inputable.class) {
            return input;
        }
        // Every type except Inputable reads the whole content into memory at this point.
        byte[] bytes = input.getBytes();
        if (type == byte[].class) {
            return bytes;
        } else if (type == InputStream.class) {
            return new ByteArrayInputStream(bytes);
        }
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (type == char[].class) {
            return s.toCharArray();
        }
        return DataConvert.convertValue(type, s);
    }

    /**
     * The key of the bean as a file name part: the key values joined by "_".
     */
    static String toName(Object[] keys) {
        StringBuilder buffer = new StringBuilder();
        for (Object key : keys) {
            // Keys (1, "a") give "1_a". An empty key array gives an empty name.
            if (buffer.length() > 0) {
                buffer.append("_");
            }
            buffer.append(DataConvert.getValueString(key));
        }
        return buffer.toString();
    }
}
