package net.galnenia.commons.httpclient;

import java.io.IOException;
import java.io.OutputStream;

import net.galnenia.commons.util.Inputable;

/**
 * A body of ready bytes with a given content type (which may be null). A repeatable input, such
 * as bytes or a CacheData, can be written any number of times.
 */
public class StreamHttpContent implements HttpContent {
    private final Inputable input;
    private final String contentType;

    public StreamHttpContent(Inputable input, String contentType) {
        this.input = input;
        this.contentType = contentType;
    }

    public StreamHttpContent(byte[] bytes, String contentType) {
        this(new Inputable.ByteInput(bytes), contentType);
    }

    @Override
    public String getContentType(HttpRequest request) {
        // May be null, as given to the constructor.
        return contentType;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        // Each write goes back to the input, so a repeated write is only as whole as the input is
        // repeatable.
        input.writeTo(out);
    }
}
