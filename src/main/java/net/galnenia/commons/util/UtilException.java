package net.galnenia.commons.util;

/**
 * Checked exception thrown by the commons utilities (conversion, EL, serialization...).
 */
public class UtilException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized forms compatible across recompilation.
     */
    private static final long serialVersionUID = 1L;

    public UtilException(String message) {
        super(message);
    }

    public UtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
