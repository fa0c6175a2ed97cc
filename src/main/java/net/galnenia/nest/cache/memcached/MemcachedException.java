package net.galnenia.nest.cache.memcached;

/**
 * A memcached request failed on the server side. The status is one of the ResponseStatus codes,
 * so callers can tell a missing key from a real error; -1 when the reply carried no code.
 */
public class MemcachedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int status;

    public MemcachedException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * The status -1 marks a failure with no server code, such as an unexpected reply line.
     */
    public MemcachedException(String message) {
        this(-1, message);
    }

    public int getStatus() {
        return status;
    }
}
