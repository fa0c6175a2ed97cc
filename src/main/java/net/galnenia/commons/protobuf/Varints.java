package net.galnenia.commons.protobuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.io.Endian;

/**
 * Varint 转换类
 */
public final class Varints {

    private Varints() {}

    /**
     * 将数据转换为 Varint 字节序写入到输出流中
     *
     * @param bytes 数据字节序
     * @param out   输出流
     * @throws java.io.IOException
     */
    public static void writeVarint(byte[] bytes, OutputStream out) throws IOException {
        // Finds the last non-zero byte. The input is little-endian, so high zero bytes are trimmed
        // and small values get short encodings.
        int length = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) length = i + 1;
        }
        // A zero value, or an empty array, encodes as the single byte 0x00.
        if (length == 0) {
            out.write(0);
        } else {
            // offset is how many bits of bytes[i-1] are still to be emitted. Each output byte
            // carries 7 data bits plus a 0x80 continuation flag.
            int offset = 0;
            for (int i = 0; i < length; i++) {
                // Example: int 300 gives little-endian bytes 2C 01 00 00, so length is 2. Step i=0
                // writes 0x2C|0x80 = 0xAC. Step i=1 writes 0x02 with no flag because it is the
                // last byte and nothing is left over. Output: AC 02.
                int b = ((bytes[i] & 0xff) << offset) & 0x7f;
                if (offset > 0) b += (bytes[i - 1] & 0xff) >>> (8 - offset);
                offset = (offset + 1) % 8;
                int b1 = (bytes[i] & 0xff) >>> (8 - offset);
                // The continuation bit is omitted only on the final byte, and only when no high
                // bits of it remain to spill.
                if (!(i == length - 1 && b1 == 0)) b += 0x80;
                out.write(b);
                // After seven input bytes, seven leftover bits have built up into a full output
                // byte. It is written here, and the next input byte is then handled as the new
                // start with offset 0.
                if (offset == 7 || i == length - 1) {
                    if (i < length - 1) {
                        b1 += 0x80;
                        offset = 0;
                    }
                    // A zero leftover byte is not written. It is only zero at the end, where it
                    // carries no data.
                    if (b1 > 0) out.write(b1);
                }
            }
        }
    }

    /**
     * 将数据转换为 Varint 字节序
     *
     * @param bytes 数据字节序
     * @return Varint 字节序，出错时返回 null
     */
    public static byte[] bytesToVarint(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // ByteArrayOutputStream does not throw, so this catch does not trigger in practice.
            writeVarint(bytes, out);
        } catch (IOException ex) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * 将 byte 数据写入到输出流中
     *
     * @param data byte 数据
     * @param out  输出流
     * @throws java.io.IOException
     */
    public static void writeByte(byte data, OutputStream out) throws IOException {
        writeVarint(new byte[]{data}, out);
    }

    /**
     * 将 short 数据写入到输出流中
     *
     * @param data short 数据
     * @param out  输出流
     * @throws java.io.IOException
     */
    public static void writeShort(short data, OutputStream out) throws IOException {
        writeVarint(IOUtils.shortToBytes(data, Endian.LITTLE), out);
    }

    /**
     * 将 int 数据写入到输出流中
     *
     * @param data int 数据
     * @param out  输出流
     * @throws java.io.IOException
     */
    public static void writeInt(int data, OutputStream out) throws IOException {
        // Negative values keep all four bytes because the top byte is non-zero, so they always
        // take the longest encoding.
        writeVarint(IOUtils.intToBytes(data, Endian.LITTLE), out);
    }

    /**
     * 将 long 数据写入到输出流中
     *
     * @param data long 数据
     * @param out  输出流
     * @throws java.io.IOException
     */
    public static void writeLong(long data, OutputStream out) throws IOException {
        writeVarint(IOUtils.longToBytes(data, Endian.LITTLE), out);
    }

    /**
     * 将 byte 数据转换为 Varint 字节序
     *
     * @param data byte 数据
     * @return Varint 字节序
     */
    public static byte[] byteToVarint(byte data) {
        return bytesToVarint(new byte[]{data});
    }

    /**
     * 将 short 数据转换为 Varint 字节序
     *
     * @param data short 数据
     * @return Varint 字节序
     */
    public static byte[] shortToVarint(short data) {
        return bytesToVarint(IOUtils.shortToBytes(data, Endian.LITTLE));
    }

    /**
     * 将 int 数据转换为 Varint 字节序
     *
     * @param data int 数据
     * @return Varint 字节序
     */
    public static byte[] intToVarint(int data) {
        return bytesToVarint(IOUtils.intToBytes(data, Endian.LITTLE));
    }

    /**
     * 将 long 数据转换为 Varint 字节序
     *
     * @param data long 数据
     * @return Varint 字节序
     */
    public static byte[] longToVarint(long data) {
        return bytesToVarint(IOUtils.longToBytes(data, Endian.LITTLE));
    }

    /**
     * 从输入流中读取一个 Varint 数据并返回字节序
     * 注意：输入流提前结束时抛出 EOFException
     *
     * @param in 输入流
     * @return Varint 字节序
     * @throws java.io.IOException
     */
    public static byte[] readVarint(InputStream in) throws IOException {
        // This mirrors writeVarint. Each 7-bit group is shifted back into 8-bit bytes, and the
        // result is little-endian with high zero bytes left out.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int b;
        int lastByte = 0;
        int heighest;
        int offset = 0;
        while (true) {
            b = in.read();
            // A stream that ends before a byte with a clear high bit is an error, not a short
            // value.
            if (b == -1) throw new EOFException();
            heighest = b >>> 7;
            b = b & 0x7f;
            // Completes the previous output byte with the low bits of this group. The mask keeps
            // only 8 bits.
            if (offset > 0) bout.write((lastByte + ((b << (8 - offset)) & 0xff)));
            b = b >>> offset;
            if (heighest == 0) break;
            offset = (offset + 1) % 8;
            lastByte = b;
        }
        // The final partial byte is always written, so the result is never empty.
        bout.write(b);
        return bout.toByteArray();
    }

    /**
     * 将数据的 Varint 字节序转换为数据字节序
     *
     * @param varint Varint 字节序
     * @return 数据字节序，出错时返回 null
     */
    public static byte[] varintToBytes(byte[] varint) {
        try {
            // Reading stops at the first terminating byte, so any bytes after it are ignored.
            return readVarint(new ByteArrayInputStream(varint));
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * 从输入流中读取并转换为 byte 数据
     *
     * @param in 输入流
     * @return byte 数据
     * @throws java.io.IOException
     */
    public static byte readByte(InputStream in) throws IOException {
        byte[] bytes = readVarint(in);
        if (bytes.length > 0) return bytes[0];
        return 0;
    }

    /**
     * 从输入流中读取并转换为 short 数据
     *
     * @param in 输入流
     * @return short 数据
     * @throws java.io.IOException
     */
    public static short readShort(InputStream in) throws IOException {
        byte[] bytes = readVarint(in);
        if (bytes.length == 0) return 0;
        int result = bytes[0] & 0xff;
        // No mask is needed on bytes[1], because the cast to short discards the sign-extended
        // upper bits.
        if (bytes.length > 1) result += (bytes[1] << 8);
        return (short) result;
    }

    /**
     * 从输入流中读取并转换为 int 数据
     *
     * @param in 输入流
     * @return int 数据
     * @throws java.io.IOException
     */
    public static int readInt(InputStream in) throws IOException {
        byte[] bytes = readVarint(in);
        if (bytes.length == 0) return 0;
        int result = bytes[0] & 0xff;
        if (bytes.length > 1) result += ((bytes[1] & 0xff) << 8);
        if (bytes.length > 2) result += ((bytes[2] & 0xff) << 16);
        // bytes[3] is left unmasked. Shifting it by 24 puts its sign bit into bit 31, so negative
        // ints come back correctly.
        if (bytes.length > 3) result += (bytes[3] << 24);
        return result;
    }

    /**
     * 从输入流中读取并转换为 long 数据
     *
     * @param in 输入流
     * @return long 数据
     * @throws java.io.IOException
     */
    public static long readLong(InputStream in) throws IOException {
        byte[] bytes = readVarint(in);
        if (bytes.length == 0) return 0L;
        long result = bytes[0] & 0xff;
        if (bytes.length > 1) result += ((long) (bytes[1] & 0xff)) << 8;
        if (bytes.length > 2) result += ((long) (bytes[2] & 0xff)) << 16;
        if (bytes.length > 3) result += ((long) (bytes[3] & 0xff)) << 24;
        if (bytes.length > 4) result += ((long) (bytes[4] & 0xff)) << 32;
        if (bytes.length > 5) result += ((long) (bytes[5] & 0xff)) << 40;
        if (bytes.length > 6) result += ((long) (bytes[6] & 0xff)) << 48;
        // Likewise, shifting bytes[7] by 56 restores the sign of the long.
        if (bytes.length > 7) result += ((long) bytes[7]) << 56;
        return result;
    }

    /**
     * 将 Varint 字节序转换为 byte 数据
     *
     * @param varint Varint 字节序
     * @return byte 数据
     */
    public static byte varintToByte(byte[] varint) {
        try {
            return readByte(new ByteArrayInputStream(varint));
        } catch (IOException ex) {
            // Truncated or empty input gives 0, which cannot be told apart from an encoded zero.
            return 0;
        }
    }

    /**
     * 将 Varint 字节序转换为 short 数据
     *
     * @param varint Varint 字节序
     * @return short 数据
     */
    public static short varintToShort(byte[] varint) {
        try {
            return readShort(new ByteArrayInputStream(varint));
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * 将 Varint 字节序转换为 int 数据
     *
     * @param varint Varint 字节序
     * @return int 数据
     */
    public static int varintToInt(byte[] varint) {
        try {
            return readInt(new ByteArrayInputStream(varint));
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * 将 Varint 字节序转换为 long 数据
     *
     * @param varint Varint 字节序
     * @return long 数据
     */
    public static long varintToLong(byte[] varint) {
        try {
            return readLong(new ByteArrayInputStream(varint));
        } catch (IOException ex) {
            return 0L;
        }
    }

}
