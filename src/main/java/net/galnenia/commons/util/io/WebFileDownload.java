package net.galnenia.commons.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;

/**
 * Sends data to the browser as a file download: Content-Type from the given type or the file
 * extension, Content-Disposition with the file name (UTF-8, URL-encoded), Content-Length when the
 * size is known, and for files on disk Last-Modified with a 304 reply to If-Modified-Since, unless
 * the caller has set Last-Modified.
 * Call init before download.
 */
public class WebFileDownload {
    /**
     * An instance holds the request, response and name of one download, so it serves one request
     * at a time.
     */
    private HttpServletRequest request;
    private HttpServletResponse response;
    private String fileName;

    public void init(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /**
     * Name sent to the browser; when not set, the name of the downloaded file is used.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void download(File file) throws IOException {
        // a caller that set Last-Modified has checked If-Modified-Since against its own date
        long lastModified = response.containsHeader("Last-Modified") ? 0 : file.lastModified() / 1000 * 1000;
        // getDateHeader gives -1 when the header is absent, so the since >= 0 test skips the 304.
        long since = request.getDateHeader("If-Modified-Since");
        if (since >= 0 && lastModified > 0 && lastModified <= since) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        if (lastModified > 0) {
            response.setDateHeader("Last-Modified", lastModified);
        }
        send(new Inputable.FileInput(file, true), fileName != null ? fileName : file.getName(), null);
    }

    public void download(InputFile file) throws IOException {
        send(file.getInputable(), fileName != null ? fileName : file.getName(), file.getType());
    }

    public void download(Inputable inputable) throws IOException {
        // With no name set, name is null, so the content type cannot come from an extension and
        // Content-Disposition is skipped.
        send(inputable, fileName, null);
    }

    public void download(InputStream in) throws IOException {
        send(new Inputable.StreamInput(in), fileName, null);
    }

    private void send(Inputable inputable, String name, String contentType) throws IOException {
        if (StringUtils.isEmpty(contentType)) {
            contentType = Mime.getContentTypeForExt(IOUtils.getExtName(name));
        }
        response.setContentType(contentType);
        if (!StringUtils.isEmpty(name)) {
            String encoded = WebUtils0.encode(name);
            // The same URL-encoded name goes in both forms; filename* marks it as UTF-8 for
            // browsers that read that form.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded);
        }
        // only repeatable inputs know their size for sure; a stream's available() may fall short
        if (inputable instanceof Inputable.RepeatableRead) {
            response.setHeader("Content-Length", Long.toString(inputable.size()));
        }
        // All headers are set before the body is written, because header changes are ignored once
        // the response is committed.
        OutputStream out = response.getOutputStream();
        inputable.writeTo(out);
        out.flush();
    }
}
