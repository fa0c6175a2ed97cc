package net.galnenia.commons.util.io;

/**
 * Hexadecimal digits and byte arrays as hexadecimal text.
 */
public final class Hex {
    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();
    private static final char[] LOWER = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * Gives the digit of a value 0..15, e.g. 11 gives 'B' (upper) or 'b'.
     */
    public static char hexToChar(int value, boolean upper) {
        if (value < 0 || value > 15) {
            throw new IllegalArgumentException("not a hex digit value: " + value);
        }
        return upper ? UPPER[value] : LOWER[value];
    }

    /**
     * Gives the value 0..15 of a hex digit of either case.
     */
    public static int charToHex(char c) {
        int value = Character.digit(c, 16);
        if (value < 0) {
            throw new IllegalArgumentException("not a hex digit: " + c);
        }
        return value;
    }

    /**
     * Two digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0" or "0FA0".
     */
    public static String byteArrayToHex(byte[] bytes, boolean upper) {
        char[] digits = upper ? UPPER : LOWER;
        char[] cs = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            cs[i * 2] = digits[(bytes[i] >> 4) & 0xf];
            cs[i * 2 + 1] = digits[bytes[i] & 0xf];
        }
        return new String(cs);
    }
}
