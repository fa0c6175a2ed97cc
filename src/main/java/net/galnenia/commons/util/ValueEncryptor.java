package net.galnenia.commons.util;

/**
 * Decrypts configuration values before they are converted, e.g. passwords kept encrypted in an
 * XML config file.
 */
public interface ValueEncryptor {

    /**
     * Any failure propagates; the returned text is the plain value to convert.
     */
    String decrypt(String value) throws Exception;
}
