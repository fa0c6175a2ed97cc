package net.galnenia.nest.restful;

/**
 * A restful call failed: a bad service definition, a failed transport, or an error reply. For an
 * error reply the code holds the code the reply gave (or the HTTP status).
 */
public class RestfulException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Null unless the two-argument constructor was used.
     */
    private String code;

    public RestfulException(String message) {
        super(message);
    }

    public RestfulException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * With no message of its own, getMessage gives the cause's toString.
     */
    public RestfulException(Throwable cause) {
        super(cause);
    }

    public String getCode() {
        return code;
    }
}
