package net.galnenia.thunwind;

/**
 * Thrown when the connection factory cannot give a connection provider.
 */
public class ConnectFailException extends PersistenceException {
    private static final long serialVersionUID = 3720386442179305547L;

    /**
     * The message is fixed; the cause carries the failure reported by the connection factory.
     */
    public ConnectFailException(Throwable cause) {
        super("connect to database failed", cause);
    }
}
