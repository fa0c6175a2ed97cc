package net.galnenia.commons.util;

/**
 * Unchecked carrier of another (usually checked) exception; ExceptionUtils.getRealException unwraps it.
 */
public class WrappedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * There is no message of its own; getMessage gives the cause's toString.
     */
    public WrappedException(Throwable cause) {
        super(cause);
    }
}
