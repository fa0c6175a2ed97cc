package net.galnenia.commons.util;

/**
 * Unchecked exception thrown by the commons utilities.
 */
public class UtilRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UtilRuntimeException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public UtilRuntimeException(Throwable cause) {
        super(cause);
    }
}
