package net.galnenia.commons.util.io;

/**
 * Byte order used when numbers are written to or read from bytes.
 */
public enum Endian {
    /**
     * Most significant byte first (network order).
     */
    BIG,
    /**
     * Least significant byte first.
     */
    LITTLE
}
