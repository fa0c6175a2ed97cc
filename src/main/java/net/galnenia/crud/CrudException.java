package net.galnenia.crud;

/**
 * Thrown when a crud is used in a way its definition does not allow, such as a missing order field
 * or a composite key where only one key field is supported.
 */
public class CrudException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, because no constructor here accepts a cause.
     */
    public CrudException(String message) {
        super(message);
    }
}
