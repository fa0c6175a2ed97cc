/*
 * Streams messages as a multipart/x-mixed-replace response. The constructor declares the boundary
 * and writes the first part header. Each write emits the JSON and a newline, then the next
 * delimiter and a JavaScript content-type header, so a part header is always open for the
 * following message. close writes the final delimiter and flushes.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.io.Mime;

public class MultipartCometImp extends ResponseCometImpl {

    private static final String S1 = "----=_CYAN_MIME_BOUNDARY";
    /**
     * Body delimiters are the declared boundary with two extra leading hyphens; the closing
     * delimiter also ends with two hyphens.
     */
    private static final String S2 = "------=_CYAN_MIME_BOUNDARY";
    private static final String S3 = "------=_CYAN_MIME_BOUNDARY--";

    public MultipartCometImp(HttpServletResponse response) throws IOException {
        super(response);
        response.setContentType("multipart/x-mixed-replace; boundary=" + S1 + ";");
        writeBoundary();
        flush();
    }

    protected void writeBoundary() throws IOException {
        Writer writer = getWriter();
        writer.write(S2 + "\n");
        writer.write("Content-Type: ");
        writer.write(Mime.getJsContentType("UTF-8"));
        writer.write("\n\n");
    }

    @Override
    protected void write(String json) throws IOException {
        super.write(json);
        writeBoundary();
    }

    @Override
    public void close() throws Exception {
        getWriter().write(S3 + "\n\n");
        flush();
    }

}
