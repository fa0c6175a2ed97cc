package net.galnenia.arachne;

/**
 * Checked failure of the page layer: a missing page class, method or property, a forward that
 * cannot be resolved, or a bad configuration.
 */
public class PageException extends Exception {

    private static final long serialVersionUID = 1L;

    public PageException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so that its stack trace is not lost.
     */
    public PageException(String message, Throwable cause) {
        super(message, cause);
    }
}
