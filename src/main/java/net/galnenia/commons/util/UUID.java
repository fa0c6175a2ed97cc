package net.galnenia.commons.util;

/**
 * Random identifiers.
 */
public final class UUID {

    private UUID() {
    }

    /**
     * A random (version 4, from a secure random source) UUID as 32 hex digits without dashes.
     */
    public static String uuid() {
        // Removing the four dashes leaves 32 of the 36 characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
