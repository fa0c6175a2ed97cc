package net.galnenia.commons.httpclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request. HttpRequest.connect calls init, then reads the content type when the
 * request has no Content-Type header, then has the body written.
 */
public interface HttpContent {

    /**
     * Lets the content prepare itself for the request; nothing by default.
     */
    default void init(HttpRequest request) {
    }

    /**
     * The Content-Type of the body, or null when it has none. The request may be null.
     */
    String getContentType(HttpRequest request);

    /**
     * Within HttpRequest.connect this writes to a buffer, not the socket. A failure here sends
     * nothing.
     */
    void write(OutputStream out) throws IOException;
}
