/*
 * Base for comet transports that write to an HTTP response. The constructor sets UTF-8 and
 * no-cache headers, and the writer is fetched lazily and then reused. send passes the JSON to the
 * overridable write and then flushes, so subclasses wrap each message by overriding write and call
 * flush themselves for headers and trailers.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.io.WebUtils;

public abstract class ResponseCometImpl implements CometImpl {
    protected HttpServletResponse response;
    protected Writer writer;

    public ResponseCometImpl(HttpServletResponse response) throws IOException {
        this.response = response;
        response.setCharacterEncoding("UTF-8");
        WebUtils.setNoCache(response);
    }

    protected Writer getWriter() throws IOException {
        if (writer == null) {
            writer = response.getWriter();
        }
        return writer;
    }

    /**
     * Flushes the writer only if it was ever obtained, then flushes the response buffer so the
     * data reaches the client right away.
     */
    protected void flush() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        response.flushBuffer();
    }

    public void send(String json) throws IOException {
        write(json);
        flush();
    }

    protected void write(String json) throws IOException {
        Writer writer = getWriter();
        writer.write(json);
        writer.write("\n");
    }

}
