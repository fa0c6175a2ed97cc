package net.galnenia.commons.util.io;

/**
 * Standard Base64 (RFC 4648, with padding and no line breaks).
 */
public final class Base64 {
    private Base64() {
    }

    public static String byteArrayToBase64(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64.
     */
    public static byte[] base64ToByteArray(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
