package net.galnenia.arachne.exts.jwt;

/**
 * Thrown when a token cannot be read or has no signature to verify.
 */
public class JwtException extends Exception {

    private static final long serialVersionUID = 1L;

    public JwtException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying error as the cause so its stack trace is not lost.
     */
    public JwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
