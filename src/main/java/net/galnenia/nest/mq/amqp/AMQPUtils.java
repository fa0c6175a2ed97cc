/*
 * Static codec for the method and property classes: each read pulls bytes from a stream and each
 * write pushes them, most significant byte first. Multi-byte values are built from single-octet
 * reads and writes, so a stream that ends early surfaces as EOFException. Strings, byte strings,
 * field tables and arrays are layered on these primitives. Tables and arrays are first encoded
 * into a memory buffer, because their byte length must be written before their content.
 */
package net.galnenia.nest.mq.amqp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the AMQP 0-9-1 data types in network byte order: octets, shorts, longs,
 * strings, byte strings and field tables (with the value types RabbitMQ uses).
 */
public final class AMQPUtils {

    private AMQPUtils() {
    }

    public static int readOctet(InputStream in) throws IOException {
        // InputStream.read returns -1 at end of stream. Turning that into EOFException keeps -1
        // from being taken for a byte value by the shift-and-or callers below.
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static void writeOctet(int value, OutputStream out) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so 0x1FF goes out as 0xFF.
        out.write(value);
    }

    /**
     * Unsigned 16-bit value.
     */
    public static int readShort(InputStream in) throws IOException {
        // Java evaluates the left operand first, so the high byte is read before the low one. Both
        // octets are 0..255, which gives a result of 0..65535.
        return (readOctet(in) << 8) | readOctet(in);
    }

    public static void writeShort(int value, OutputStream out) throws IOException {
        // Only the low 16 bits reach the wire. >>> 8 supplies the high byte and write drops
        // everything above the low byte, so 0x1234 goes out as 0x12, 0x34.
        out.write(value >>> 8);
        out.write(value);
    }

    public static int readInt(InputStream in) throws IOException {
        // The first octet, shifted by 24, lands in the sign bit, so the result is a signed int:
        // bytes FF FF FF FE read as -2.
        return (readOctet(in) << 24) | (readOctet(in) << 16) | (readOctet(in) << 8) | readOctet(in);
    }

    public static void writeInt(int value, OutputStream out) throws IOException {
        // The value is written as two shorts, high half first, each keeping only its low 16 bits.
        writeShort(value >>> 16, out);
        writeShort(value, out);
    }

    public static long readLong(InputStream in) throws IOException {
        // The low word is masked with 0xFFFFFFFFL because readInt is signed. Without the mask, a
        // low word of 0x80000000 would sign-extend and set all 32 high bits.
        return ((long) readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
    }

    public static void writeLong(long value, OutputStream out) throws IOException {
        writeInt((int) (value >>> 32), out);
        writeInt((int) value, out);
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] bs = new byte[size];
        int read = 0;
        while (read < size) {
            // read may return fewer bytes than asked for, so the loop continues until size bytes
            // are in. A size of 0 returns an empty array without reading anything.
            int count = in.read(bs, read, size - read);
            if (count < 0) {
                throw new EOFException();
            }
            read += count;
        }
        return bs;
    }

    /**
     * Short string: one length octet, then up to 255 UTF-8 bytes. Null is written as "".
     */
    public static String readShortString(InputStream in) throws IOException {
        // The length octet is read first, as the argument, so it is always 0..255.
        return new String(readFully(in, readOctet(in)), StandardCharsets.UTF_8);
    }

    public static void writeShortString(String value, OutputStream out) throws IOException, AMQPException {
        byte[] bs = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        // The limit counts encoded bytes, not characters: 100 characters that each take three
        // UTF-8 bytes make 300 bytes and are refused.
        if (bs.length > 255) {
            throw new AMQPException("short string longer than 255 bytes: " + value);
        }
        out.write(bs.length);
        out.write(bs);
    }

    /**
     * Long string: a 32-bit length, then the bytes.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return readFully(in, readInt(in));
    }

    public static void writeBytes(byte[] value, OutputStream out) throws IOException {
        // value must not be null; writeString substitutes an empty array before calling here.
        writeInt(value.length, out);
        out.write(value);
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    public static void writeString(String value, OutputStream out) throws IOException {
        writeBytes(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8), out);
    }

    /**
     * Reads a field table: a 32-bit byte size, then name/type/value entries. Nested tables ('F')
     * come back as maps and field arrays ('A') as lists; each top-level value is cast to
     * valueType.
     */
    public static <T> Map<String, T> readFieldTables(InputStream in, Class<T> valueType) throws IOException, AMQPException {
        // The whole table is read into memory using its length prefix, so entry parsing cannot run
        // past the table into the arguments that follow. For a ByteArrayInputStream, available()
        // is exactly the number of unread bytes.
        InputStream table = new ByteArrayInputStream(readBytes(in));
        // Entries keep their wire order. A repeated name keeps its first position but takes the
        // last value.
        Map<String, T> map = new LinkedHashMap<>();
        while (table.available() > 0) {
            String name = readShortString(table);
            // Class.cast throws ClassCastException when a value is not a valueType. A 'V' value
            // (null) always passes the cast.
            map.put(name, valueType.cast(readFieldValue(table)));
        }
        return map;
    }

    /**
     * A null map is written as an empty table, that is four zero bytes.
     */
    public static void writeFieldTables(Map<String, ?> map, OutputStream out) throws IOException, AMQPException {
        // Entries are buffered so that the 32-bit byte size can be written before them. A null map
        // leaves the buffer empty.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                writeShortString(entry.getKey(), bos);
                writeFieldValue(entry.getValue(), bos);
            }
        }
        writeInt(bos.size(), out);
        bos.writeTo(out);
    }

    private static Object readFieldValue(InputStream in) throws IOException, AMQPException {
        int type = readOctet(in);
        switch (type) {
            case 't':
                // Any non-zero octet counts as true.
                return readOctet(in) != 0;
            case 'b':
                // The byte cast makes 'b' signed (0xFF gives -1), while 'B' stays an unsigned
                // Integer of 0..255.
                return (byte) readOctet(in);
            case 'B':
                return readOctet(in);
            case 's':
                // Likewise, 's' is signed (0xFFFF gives -1) and 'u' is unsigned (65535).
                return (short) readShort(in);
            case 'u':
                return readShort(in);
            case 'I':
                return readInt(in);
            case 'i':
                // The mask widens 'i' to an unsigned Long: FF FF FF FF gives 4294967295.
                return readInt(in) & 0xFFFFFFFFL;
            case 'l':
                return readLong(in);
            case 'f':
                return Float.intBitsToFloat(readInt(in));
            case 'd':
                return Double.longBitsToDouble(readLong(in));
            case 'D': {
                // The scale octet comes first, then a signed 32-bit unscaled value; for example,
                // scale 2 and 12345 give 123.45.
                int scale = readOctet(in);
                return new BigDecimal(BigInteger.valueOf(readInt(in)), scale);
            }
            case 'S':
                return readString(in);
            case 'x':
                return readBytes(in);
            case 'T':
                // Timestamps are seconds since the epoch.
                return new Date(readLong(in) * 1000);
            case 'F':
                return readFieldTables(in, Object.class);
            case 'A': {
                // Arrays are bounded by their own length prefix, just as tables are, so nested
                // values cannot read past the array.
                InputStream array = new ByteArrayInputStream(readBytes(in));
                List<Object> list = new ArrayList<>();
                while (array.available() > 0) {
                    list.add(readFieldValue(array));
                }
                return list;
            }
            case 'V':
                return null;
            default:
                // Parsing stops at an unknown type, since the length of its value cannot be known.
                throw new AMQPException("unknown field type '" + (char) type + "'");
        }
    }

    private static void writeFieldValue(Object value, OutputStream out) throws IOException, AMQPException {
        // The checks run in this order, and writing only ever produces V, S, t, b, s, I, l, f, d,
        // D, T, x, F and A. Values read as 'B' or 'u' are Integers and are written back as 'I';
        // values read as 'i' are Longs and are written back as 'l'.
        if (value == null) {
            out.write('V');
        } else if (value instanceof String) {
            out.write('S');
            writeString((String) value, out);
        } else if (value instanceof Boolean) {
            out.write('t');
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof Byte) {
            out.write('b');
            out.write((Byte) value);
        } else if (value instanceof Short) {
            out.write('s');
            writeShort((Short) value, out);
        } else if (value instanceof Integer) {
            out.write('I');
            writeInt((Integer) value, out);
        } else if (value instanceof Long) {
            out.write('l');
            writeLong((Long) value, out);
        } else if (value instanceof Float) {
            out.write('f');
            writeInt(Float.floatToIntBits((Float) value), out);
        } else if (value instanceof Double) {
            out.write('d');
            writeLong(Double.doubleToLongBits((Double) value), out);
        } else if (value instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) value;
            out.write('D');
            out.write(decimal.scale());
            // The scale goes out as one octet. intValueExact throws ArithmeticException when the
            // unscaled value needs more than 32 bits, for example 12345678901.
            writeInt(decimal.unscaledValue().intValueExact(), out);
        } else if (value instanceof Date) {
            out.write('T');
            // Integer division drops the milliseconds: 1500 ms is written as 1 and reads back as
            // 1000 ms.
            writeLong(((Date) value).getTime() / 1000, out);
        } else if (value instanceof byte[]) {
            out.write('x');
            writeBytes((byte[]) value, out);
        } else if (value instanceof Map) {
            out.write('F');
            @SuppressWarnings("unchecked")
            Map<String, ?> map = (Map<String, ?>) value;
            writeFieldTables(map, out);
        } else if (value instanceof List) {
            // Items are buffered so the array's byte size can go first. The 'A' octet is written
            // only after encoding, so an unsupported item throws before anything reaches out.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (Object item : (List<?>) value) {
                writeFieldValue(item, bos);
            }
            out.write('A');
            writeInt(bos.size(), out);
            bos.writeTo(out);
        } else {
            // Any other class, such as Character or a Set, is refused.
            throw new AMQPException("unsupported field value " + value.getClass().getName());
        }
    }

    /**
     * Rethrows IOException, AMQPException and unchecked throwables as they are; any other
     * exception is wrapped in an AMQPException.
     */
    public static void handleException(Throwable ex) throws IOException, AMQPException {
        if (ex instanceof IOException) {
            throw (IOException) ex;
        }
        if (ex instanceof AMQPException) {
            throw (AMQPException) ex;
        }
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        if (ex instanceof Error) {
            throw (Error) ex;
        }
        // Only checked throwables other than IOException and AMQPException reach this line, for
        // example InterruptedException. They are passed to AMQPException as its cause.
        throw new AMQPException(ex);
    }
}
