package net.galnenia.commons.util;

import net.galnenia.commons.util.io.Base64;
import net.galnenia.commons.util.io.Hex;

/**
 * Byte array helpers: Base64, URL-safe Base64, hexadecimal text, and random ids.
 */
public final class CommonUtils {
    /**
     * Only static helpers, so no instances are made.
     */
    private CommonUtils() {
    }

    /**
     * Standard Base64 with padding.
     */
    public static String byteArrayToBase64(byte[] bytes) {
        return Base64.byteArrayToBase64(bytes);
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64.
     */
    public static byte[] base64ToByteArray(String s) {
        return Base64.base64ToByteArray(s);
    }

    /**
     * URL-safe Base64 ('-' and '_') without padding, as JWT uses it.
     */
    public static String byteArrayToUrlBase64(byte[] bytes) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Decodes URL-safe Base64 with or without padding.
     */
    public static byte[] urlBase64ToByteArray(String s) {
        return java.util.Base64.getUrlDecoder().decode(s);
    }

    /**
     * Lower-case hexadecimal text, two digits per byte.
     */
    public static String byteArrayToHex(byte[] bytes) {
        return Hex.byteArrayToHex(bytes, false);
    }

    /**
     * The inverse of byteArrayToHex; accepts digits of either case.
     */
    public static byte[] hexToByteArray(String s) {
        // Each byte takes two hex digits, so an odd length cannot map to whole bytes.
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length hex string");
        }
        byte[] bs = new byte[s.length() / 2];
        for (int i = 0; i < bs.length; i++) {
            // For example, "4f" gives 4 * 16 + 15 = 79, and "ff" gives 255, which the cast stores
            // as -1.
            bs[i] = (byte) (Hex.charToHex(s.charAt(i * 2)) * 16 + Hex.charToHex(s.charAt(i * 2 + 1)));
        }
        return bs;
    }

    /**
     * Whether the bytes end with the given suffix.
     */
    public static boolean endsWith(byte[] bytes, byte[] suffix) {
        // A negative offset means the suffix is longer than the bytes. An empty suffix gives
        // offset = bytes.length and always matches.
        int offset = bytes.length - suffix.length;
        if (offset < 0) {
            return false;
        }
        for (int i = 0; i < suffix.length; i++) {
            if (bytes[offset + i] != suffix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A random UUID as 32 lower-case hex digits without dashes.
     */
    public static String uuid() {
        // The UUID text has 36 characters with four dashes, so removing them leaves 32.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
