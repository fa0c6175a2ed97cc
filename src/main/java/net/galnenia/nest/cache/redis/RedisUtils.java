/*
 * Turns commands into bytes on a socket and replies back into Java objects. Each cmd overload
 * builds one byte[][] with the command first, then the key, then the other parts, encoding strings
 * as UTF-8, and passes it to cmd(Socket, byte[]...). That method writes the request and then reads
 * one reply. The static toX helpers then reshape a reply for callers: text, float, string or byte
 * arrays, a list, or a boolean.
 */
package net.galnenia.nest.cache.redis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.galnenia.commons.util.IOUtils;

/**
 * RESP2, the Redis wire protocol. A request is an array of bulk strings; a reply is read as a
 * String (status), Integer or Long (integer), byte[] (bulk, null for nil) or Object[] (array, null
 * for nil), and an error reply is thrown as a RedisException.
 */
public final class RedisUtils {

    /**
     * Ends every header line and every bulk payload.
     */
    private static final byte[] CRLF = { '\r', '\n' };

    private RedisUtils() {
    }

    /**
     * Writes one request: "*count", then "$length" and the bytes of each part. Redis has no null
     * argument, so a null part is sent empty.
     */
    public static void write(OutputStream out, byte[]... datas) throws IOException {
        // Header line; three parts give "*3\r\n".
        out.write(('*' + Integer.toString(datas.length)).getBytes(StandardCharsets.US_ASCII));
        out.write(CRLF);
        for (byte[] data : datas) {
            // "GET" is sent as "$3\r\nGET\r\n", and a null or empty part as "$0\r\n\r\n".
            int length = data == null ? 0 : data.length;
            out.write(('$' + Integer.toString(length)).getBytes(StandardCharsets.US_ASCII));
            out.write(CRLF);
            // Skipping the write for length zero keeps a null part from reaching out.write.
            if (length > 0) {
                out.write(data);
            }
            // The closing CRLF is written even after an empty payload, because the protocol
            // requires it.
            out.write(CRLF);
        }
        // Callers wrap the socket in a BufferedOutputStream, so without this flush the request
        // could stay in the buffer and the following read would wait.
        out.flush();
    }

    /**
     * Reads one byte at a time so it never consumes past the newline, which leaves a following
     * payload for the caller. Every CR is dropped, not only the last one, and end of stream before
     * a newline throws EOFException.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(32);
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reads one reply. An error inside an array is thrown too, leaving the rest of the array
     * unread, so the connection is then to be dropped.
     */
    public static Object read(InputStream in) throws IOException, RedisException {
        // The first byte picks the reply type. The rest of its line is the status text, error
        // message, number or length.
        int type = in.read();
        if (type < 0) {
            throw new EOFException();
        }
        String line = readLine(in);
        switch (type) {
        case '+':
            return line;
        case '-':
            throw new RedisException(line);
        case ':':
            // Narrowed when the value fits: ":5" gives Integer 5, while ":3000000000" gives a Long
            // because the int cast changes it. Callers that cast to Integer need replies that fit.
            long l = Long.parseLong(line);
            if ((int) l == l) {
                return Integer.valueOf((int) l);
            }
            return Long.valueOf(l);
        case '$': {
            // "$-1" is nil and gives null. "$0" gives an empty array once the trailing CRLF is
            // read.
            int length = Integer.parseInt(line);
            if (length < 0) {
                return null;
            }
            byte[] data = new byte[length];
            // A short read means the stream ended inside the payload.
            if (IOUtils.readBytes(in, data) < length) {
                throw new EOFException();
            }
            // Consumes the CRLF after the payload so the next read starts at a type byte.
            readLine(in);
            return data;
        }
        case '*': {
            // "*-1" gives null. Elements are read by recursion, so arrays can nest:
            // "*2\r\n$1\r\na\r\n:1\r\n" gives { byte[]{'a'}, Integer 1 }.
            int length = Integer.parseInt(line);
            if (length < 0) {
                return null;
            }
            Object[] array = new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = read(in);
            }
            return array;
        }
        default:
            // The message holds the type character followed by the rest of its line.
            throw new RedisException("unknown reply type:" + (char) type + line);
        }
    }

    /**
     * Sends the request and reads its reply. The server sends nothing but replies to a client
     * that is not subscribed, so the reply is all there is to read.
     */
    public static Object cmd(Socket socket, byte[]... datas) throws IOException, RedisException {
        write(new BufferedOutputStream(socket.getOutputStream()), datas);
        return read(new BufferedInputStream(socket.getInputStream()));
    }

    public static Object cmd(Socket socket, String cmd) throws IOException, RedisException {
        return cmd(socket, new byte[][] { toBytes(cmd) });
    }

    public static Object cmd(Socket socket, String cmd, byte[]... datas) throws IOException, RedisException {
        byte[][] bytesArray = new byte[datas.length + 1][];
        bytesArray[0] = toBytes(cmd);
        System.arraycopy(datas, 0, bytesArray, 1, datas.length);
        return cmd(socket, bytesArray);
    }

    /**
     * The extra parts follow the key unchanged: cmd(socket, "SADD", "k", a, b) sends SADD k a b.
     */
    public static Object cmd(Socket socket, String cmd, String key, byte[]... datas) throws IOException,
            RedisException {
        byte[][] bytesArray = new byte[datas.length + 2][];
        bytesArray[0] = toBytes(cmd);
        bytesArray[1] = toBytes(key);
        System.arraycopy(datas, 0, bytesArray, 2, datas.length);
        return cmd(socket, bytesArray);
    }

    public static Object cmd(Socket socket, String cmd, String key) throws IOException, RedisException {
        return cmd(socket, new byte[][] { toBytes(cmd), toBytes(key) });
    }

    public static Object cmd(Socket socket, String cmd, String key, String field) throws IOException,
            RedisException {
        return cmd(socket, new byte[][] { toBytes(cmd), toBytes(key), toBytes(field) });
    }

    public static Object cmd(Socket socket, String cmd, String key, String field, String value)
            throws IOException, RedisException {
        return cmd(socket, new byte[][] { toBytes(cmd), toBytes(key), toBytes(field), toBytes(value) });
    }

    public static Object cmd(Socket socket, String cmd, String... ps) throws IOException, RedisException {
        byte[][] bytesArray = new byte[ps.length + 1][];
        bytesArray[0] = toBytes(cmd);
        for (int i = 0; i < ps.length; i++) {
            bytesArray[i + 1] = toBytes(ps[i]);
        }
        return cmd(socket, bytesArray);
    }

    /**
     * Each string part is UTF-8 encoded in order after the command and key.
     */
    public static Object cmd(Socket socket, String cmd, String key, String... ps) throws IOException,
            RedisException {
        byte[][] bytesArray = new byte[ps.length + 2][];
        bytesArray[0] = toBytes(cmd);
        bytesArray[1] = toBytes(key);
        for (int i = 0; i < ps.length; i++) {
            bytesArray[i + 2] = toBytes(ps[i]);
        }
        return cmd(socket, bytesArray);
    }

    public static Object cmd(Socket socket, String cmd, String key, byte[] data) throws IOException,
            RedisException {
        return cmd(socket, new byte[][] { toBytes(cmd), toBytes(key), data });
    }

    public static Object cmd(Socket socket, String cmd, String key, String field, byte[] data)
            throws IOException, RedisException {
        return cmd(socket, new byte[][] { toBytes(cmd), toBytes(key), toBytes(field), data });
    }

    public static Object cmd(Socket socket, String cmd, String key, byte[] data1, byte[] data2)
            throws IOException, RedisException {
        return cmd(socket, new byte[][] { toBytes(cmd), toBytes(key), data1, data2 });
    }

    /**
     * A null string stays null, so write sends it as an empty bulk string.
     */
    public static byte[] toBytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Numbers travel as their decimal text, which is what Redis parses.
     */
    public static byte[] toBytes(int value) {
        return toBytes(Integer.toString(value));
    }

    public static byte[] toBytes(long value) {
        return toBytes(Long.toString(value));
    }

    public static byte[] toBytes(byte value) {
        return toBytes(Byte.toString(value));
    }

    public static byte[] toBytes(float value) {
        // Float.toString gives, for example, "0.1" for 0.1f, but "Infinity" for infinite values.
        // RedisSortedSet turns those into "+inf" and "-inf" before they get here.
        return toBytes(Float.toString(value));
    }

    /**
     * Bulk replies are read as UTF-8; status and integer replies give their text.
     */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    /**
     * Redis writes infinite scores as "inf" and "-inf".
     */
    public static Float toFloat(Object value) {
        if (value == null) {
            return null;
        }
        // Integer and Long replies convert directly.
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        String s = toString(value);
        // Both spellings of positive infinity are accepted. Any other text goes to Float.valueOf,
        // which throws NumberFormatException when it is not a number.
        if ("inf".equals(s) || "+inf".equals(s)) {
            return Float.POSITIVE_INFINITY;
        }
        if ("-inf".equals(s)) {
            return Float.NEGATIVE_INFINITY;
        }
        return Float.valueOf(s);
    }

    public static String[] toStringArray(Object value) {
        if (value == null) {
            return null;
        }
        // A reply that is not an array throws ClassCastException. Nil elements stay null, because
        // toString maps null to null.
        Object[] array = (Object[]) value;
        String[] strings = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            strings[i] = toString(array[i]);
        }
        return strings;
    }

    public static byte[][] toBytesArray(Object value) {
        // An existing byte[][] is returned as is. Otherwise each element is cast, and an element
        // that is not bulk, such as an Integer, throws ClassCastException.
        if (value == null || value instanceof byte[][]) {
            return (byte[][]) value;
        }
        Object[] array = (Object[]) value;
        byte[][] bytesArray = new byte[array.length][];
        for (int i = 0; i < array.length; i++) {
            bytesArray[i] = (byte[]) array[i];
        }
        return bytesArray;
    }

    public static List<String> toStringList(Object value) {
        String[] strings = toStringArray(value);
        // Arrays.asList gives a fixed-size view, so add and remove throw.
        return strings == null ? null : Arrays.asList(strings);
    }

    /**
     * Integer replies are true when not 0, a nil reply is false, and "OK" is true.
     */
    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Number) {
            // Uses longValue so that a Long reply is judged the same way as an Integer one.
            return ((Number) value).longValue() != 0;
        }
        if (value instanceof String) {
            // Any status other than "OK", such as "QUEUED", is false.
            return "OK".equals(value);
        }
        // Any bulk or array reply is true, even an empty byte[] or an empty Object[].
        return true;
    }
}
