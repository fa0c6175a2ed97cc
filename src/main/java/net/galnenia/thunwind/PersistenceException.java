/*
 * Checked failure of persistence work such as Session.load; KeyProxy.load and the lazy collections
 * rewrap it in PersistenceRuntimeException where only unchecked exceptions may escape.
 */
package net.galnenia.thunwind;

/**
 * Checked exception of the persistence layer.
 */
public class PersistenceException extends Exception {
    private static final long serialVersionUID = -2391407245913412761L;

    public PersistenceException() {
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
