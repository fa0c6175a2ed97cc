package net.galnenia.thunwind;

/**
 * Unchecked exception of the persistence layer, used where a checked one cannot be thrown
 * (collection methods, native functions and the like).
 */
public class PersistenceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 6148211063717594018L;

    public PersistenceRuntimeException(String message) {
        super(message);
    }

    /**
     * Wraps a checked exception so that its message and stack reach the caller unchecked.
     */
    public PersistenceRuntimeException(Throwable cause) {
        super(cause);
    }
}
