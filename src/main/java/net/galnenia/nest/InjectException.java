package net.galnenia.nest;

/**
 * Thrown by the container when a bean cannot be bound, created or loaded.
 */
public class InjectException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must handle or declare it. The cause form keeps the underlying failure.
     */
    public InjectException(String message) {
        super(message);
    }

    public InjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
