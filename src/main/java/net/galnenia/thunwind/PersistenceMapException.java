/*
 * Persistence exception for mapping errors. Its constructors only forward a message and cause to
 * PersistenceException.
 */
package net.galnenia.thunwind;

/**
 * 持久化映射异常
 */
public class PersistenceMapException extends PersistenceException {
    public PersistenceMapException() {}

    public PersistenceMapException(String message) {
        super(message);
    }

    public PersistenceMapException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceMapException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 4319209866319845948L;
}
