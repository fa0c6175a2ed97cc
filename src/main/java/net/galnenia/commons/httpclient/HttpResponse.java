package net.galnenia.commons.httpclient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.AutoCloseInputStream;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.ContentType;
import net.galnenia.commons.util.io.InputStreamProxy;

/**
 * The reply to an HttpRequest. As with HttpURLConnection, the body of a status of 400 or above is
 * only given by getErrorStream, and getInputStream throws HttpClientException for it. The body
 * can be read once, unless it was cached with one of the ...AndCache methods, after which both
 * stream getters read the cache. The socket closes when the body has been read to its end or its
 * stream is closed.
 */
public class HttpResponse {
    /**
     * The request URL, used only in error messages.
     */
    private final String url;
    private int status;
    private String message;
    /**
     * Name and value pairs in arrival order. A repeated header gives several entries, and
     * getHeader returns the first of them.
     */
    private final List<String[]> headers = new ArrayList<>();
    private final InputStream body;
    private CacheData cacheData;

    /**
     * Reads the status line and headers at once and leaves the body on the socket until it is
     * read. A first line that is not HTTP throws HttpClientException.
     */
    HttpResponse(final Socket socket, String method, String url) throws IOException {
        this.url = url;
        InputStream in = new BufferedInputStream(socket.getInputStream());
        // interim replies (100 Continue and the like) come before the real one
        do {
            readHead(in);
        } while (status >= 100 && status < 200 && status != 101);

        InputStream raw;
        // No body for HEAD, 204, 304, or a 1xx status left after the loop (101 Switching
        // Protocols). Reading the socket for these would wait for bytes that never come.
        if ("HEAD".equalsIgnoreCase(method) || status == 204 || status == 304 || (status >= 100 && status < 200)) {
            raw = new ByteArrayInputStream(new byte[0]);
        } else if (getHeader("Transfer-Encoding") != null && getHeader("Transfer-Encoding").toLowerCase().contains("chunked")) {
            // Chunked is tested before Content-Length, so a reply that has both is decoded by
            // chunks.
            raw = new ChunkedInputStream(in);
        } else if (getHeader("Content-Length") != null) {
            // A Content-Length that is not a decimal number throws NumberFormatException. A
            // negative one gives an empty body.
            raw = new LimitedInputStream(in, Long.parseLong(getHeader("Content-Length").trim()));
        } else {
            // With neither header, the body runs until the server closes the connection.
            raw = in;
        }
        // Closing the body closes the socket, not the raw stream, so the connection is never
        // reused. AutoCloseInputStream closes it at the end of the body.
        body = new AutoCloseInputStream(new InputStreamProxy(raw) {
            @Override
            public void close() throws IOException {
                IOUtils.close(socket);
            }
        });
    }

    private void readHead(InputStream in) throws IOException {
        String statusLine = readLine(in);
        if (statusLine == null) {
            throw new HttpClientException("no reply from " + url);
        }
        // The limit of 3 keeps a reason phrase with spaces whole. "HTTP/1.1 404 Not Found" gives
        // 404 and "Not Found"; "HTTP/1.1 204" gives an empty message.
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].matches("\\d{3}")) {
            throw new HttpClientException("not an HTTP reply from " + url + ": " + statusLine);
        }
        status = Integer.parseInt(parts[1]);
        message = parts.length > 2 ? parts[2] : "";
        // Headers of an interim reply are dropped when the next head is read.
        headers.clear();
        String line;
        while (!StringUtils.isEmpty(line = readLine(in))) {
            int index = line.indexOf(':');
            // Lines without a colon, or starting with one, are skipped.
            if (index > 0) {
                headers.add(new String[] { line.substring(0, index).trim(), line.substring(index + 1).trim() });
            }
        }
    }

    /**
     * Reads one line of a reply head, without its line end; null at the end of the stream.
     */
    static String readLine(InputStream in) throws IOException {
        // Only \n ends a line, and every \r is dropped wherever it stands. A blank line gives "",
        // and a last line without \n is still returned.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        // Bytes that are not valid UTF-8 become replacement characters.
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    public int getStatus() {
        return status;
    }

    /**
     * The first value of the header, the name compared without case; null when it is absent.
     */
    public String getHeader(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    /**
     * The headers of the reply, in order, as name and value pairs.
     */
    public List<String[]> getHeaders() {
        return Collections.unmodifiableList(headers);
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    /**
     * The charset of the Content-Type header, or null when it names none.
     */
    public String getCharset() {
        return ContentType.getCharsetFromContentType(getContentType());
    }

    /**
     * @throws HttpClientException when the status is 400 or above
     */
    public InputStream getInputStream() throws IOException {
        checkStatus();
        return getBody();
    }

    /**
     * The body of an error status (400 and above), or null for any other status.
     */
    public InputStream getErrorStream() throws IOException {
        return status >= 400 ? getBody() : null;
    }

    /**
     * Reads the whole body into a CacheData, so it can be read again.
     *
     * @throws HttpClientException when the status is 400 or above
     */
    public CacheData getInputStreamAndCache() throws IOException {
        checkStatus();
        return cache();
    }

    /**
     * Like getInputStreamAndCache for the body of an error status; null for any other status.
     */
    public CacheData getErrorStreamAndCache() throws IOException {
        return status >= 400 ? cache() : null;
    }

    private void checkStatus() throws HttpClientException {
        if (status >= 400) {
            throw new HttpClientException("HTTP " + status + " " + message + ": " + url);
        }
    }

    private InputStream getBody() throws IOException {
        // Once the body is cached, the raw stream is used up, so the stream getters read the cache
        // instead.
        return cacheData != null ? cacheData.getInputStream() : body;
    }

    private CacheData cache() throws IOException {
        // Made once and shared by both ...AndCache methods. It takes only the part of the body not
        // yet read, so reading the stream first leaves less in the cache.
        if (cacheData == null) {
            cacheData = new CacheData(body);
        }
        return cacheData;
    }

    /**
     * Gives the first length bytes of a stream, then reports its end.
     */
    private static class LimitedInputStream extends InputStream {
        private final InputStream in;
        private long remaining;

        LimitedInputStream(InputStream in, long length) {
            this.in = in;
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            // Single bytes go through the array read, so remaining is counted in one place.
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A zero or negative length ends the body at once, without reading the socket.
            if (remaining <= 0) {
                return -1;
            }
            if (len == 0) {
                return 0;
            }
            // The min is at most len, so the cast to int cannot overflow.
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                // A connection closed early is an error rather than an end, so a cut body is not
                // taken for a whole one.
                throw new EOFException("connection closed with " + remaining + " bytes of the body unread");
            }
            remaining -= n;
            return n;
        }

        @Override
        public int available() throws IOException {
            // Never reports bytes past the body, which belong to the connection.
            return (int) Math.min(in.available(), remaining);
        }
    }

    /**
     * Decodes a body sent with Transfer-Encoding: chunked.
     */
    private static class ChunkedInputStream extends InputStream {
        private final InputStream in;
        /**
         * Bytes left in the current chunk. At 0, a size line must be read next.
         */
        private long remaining;
        private boolean started;
        private boolean end;

        ChunkedInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (end) {
                return -1;
            }
            if (len == 0) {
                return 0;
            }
            if (remaining == 0) {
                // The first chunk has no line end before its size line.
                if (started) {
                    readLine(in); // the line end after the previous chunk
                }
                started = true;
                String line = readLine(in);
                if (line == null) {
                    throw new EOFException("connection closed inside a chunked body");
                }
                int index = line.indexOf(';');
                // Extensions after ';' are ignored. The size is hex, so "1a;x=y" gives 26; a size
                // that is not hex throws NumberFormatException.
                remaining = Long.parseLong((index >= 0 ? line.substring(0, index) : line).trim(), 16);
                if (remaining == 0) {
                    // skip the trailer headers
                    while (!StringUtils.isEmpty(readLine(in))) {
                    }
                    // After the last chunk, every read returns -1 without touching the socket.
                    end = true;
                    return -1;
                }
            }
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                throw new EOFException("connection closed inside a chunked body");
            }
            remaining -= n;
            return n;
        }
    }
}
