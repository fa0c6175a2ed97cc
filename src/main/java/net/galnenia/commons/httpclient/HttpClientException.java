package net.galnenia.commons.httpclient;

import java.io.IOException;

/**
 * An HTTP call failed: the server could not be reached, the reply was not HTTP, or the body of an
 * error status (400 and above) was asked for as a normal body.
 */
public class HttpClientException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * An IOException, so callers catching IOException also catch this.
     */
    public HttpClientException(String message) {
        super(message);
    }

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
