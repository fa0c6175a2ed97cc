package net.galnenia.nest.restful;

import java.io.InputStream;
import java.util.List;

import net.galnenia.commons.httpclient.HttpRequest;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.ContentType;

/**
 * Base of the call logs: a CallListener that turns the request and the response into text (url,
 * headers, body) and hands them to reqLog and respLog. A body longer than the max log size is cut
 * there, and the cut is marked with the full size.
 */
public abstract class AbstractCallLog implements CallListener {
    /**
     * Bytes of a body kept in a log entry when the instance size is not set.
     */
    private static long defaultMaxLogSize = 10240;

    /**
     * 0 or less uses the default max log size.
     */
    private long maxLogSize = -1;

    public static long getDefaultMaxLogSize() {
        return defaultMaxLogSize;
    }

    /**
     * 0 or less logs bodies whole.
     */
    public static void setDefaultMaxLogSize(long defaultMaxLogSize) {
        AbstractCallLog.defaultMaxLogSize = defaultMaxLogSize;
    }

    public void setMaxLogSize(long maxLogSize) {
        this.maxLogSize = maxLogSize;
    }

    /**
     * The content type of the request body comes in the last argument.
     */
    @Override
    public void beforeCall(ServiceCall serviceCall, CallMethod method, HttpRequest request, CacheData callInputData, String contentType) throws Exception {
        reqLog(serviceCall, method, request.getUrl(), toText(request.getHeaders()),
                toText(callInputData, ContentType.getCharsetFromContentType(contentType)));
    }

    /**
     * The last argument is the elapsed time, passed on as consume. The body is decoded in the
     * response's charset.
     */
    @Override
    public void afterCall(ServiceCall serviceCall, CallMethod method, HttpResponse response, CacheData callInputData, long elapsedMillis) throws Exception {
        respLog(serviceCall, method, toText(response.getHeaders()), toText(callInputData, response.getCharset()), response.getStatus(), elapsedMillis);
    }

    /**
     * One "Name: value" per line, joined by CRLF. No headers gives null, not an empty string.
     */
    private String toText(List<String[]> headers) {
        if (headers.isEmpty()) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        for (String[] header : headers) {
            if (buffer.length() > 0) {
                buffer.append("\r\n");
            }
            buffer.append(header[0]).append(": ").append(header[1]);
        }
        return buffer.toString();
    }

    /**
     * Null or empty data gives null. A missing charset falls back to UTF-8.
     */
    private String toText(CacheData data, String charset) throws Exception {
        if (data == null || data.size() == 0) {
            return null;
        }
        if (StringUtils.isEmpty(charset)) {
            charset = "UTF-8";
        }
        // A positive instance size wins over the default. Example: maxLogSize -1, default 10240, a
        // 15000-byte body logs its first 10240 bytes plus "...(15000 bytes)".
        long max = maxLogSize > 0 ? maxLogSize : defaultMaxLogSize;
        if (max <= 0 || data.size() <= max) {
            return new String(data.getBytes(), charset);
        }
        byte[] bs = new byte[(int) max];
        InputStream in = data.getInputStream();
        try {
            int n = 0;
            int r;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends. A cut inside a multi-byte character decodes as a replacement character.
            while (n < bs.length && (r = in.read(bs, n, bs.length - n)) > 0) {
                n += r;
            }
            return new String(bs, 0, n, charset) + "...(" + data.size() + " bytes)";
        } finally {
            IOUtils.close(in);
        }
    }

    protected abstract void reqLog(ServiceCall call, CallMethod method, String url, String headers, String body);

    protected abstract void respLog(ServiceCall call, CallMethod method, String headers, String body, int status, long consume);
}
