/*
 * Shared response handling for object parsers: it picks the response charset, defaulting to UTF-8,
 * then parses the input stream with the subclass's parse(InputStream, String), or returns null
 * when there is no stream. If reading the input stream throws HttpClientException, the error
 * stream is parsed instead, so an error body that parses comes back as a normal result.
 */
package net.galnenia.nest.restful;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.galnenia.commons.httpclient.HttpClientException;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;

/**
 * Object 响应解析
 *
 */
public abstract class ObjectBodyParser implements ResponseBodyParser {

    @Override
    public Object parse(HttpResponse response) throws Exception {
        String charset = response.getCharset();
        if (StringUtils.isEmpty(charset)) {
            charset = "UTF-8";
        }
        InputStream in;
        try {
            in = response.getInputStream();
        } catch (HttpClientException ex) {
            try {
                InputStream error = response.getErrorStream();
                if (error != null) {
                    byte[] bs = IOUtils.streamToBytes(error);
                    try {
                        return parse(new ByteArrayInputStream(bs), charset);
                    } catch (Throwable e2) {
                        // An unparsable error body becomes a RestfulException holding the status
                        // code, the client message and the body text, decoded as UTF-8 whatever
                        // the charset.
                        throw new RestfulException(Integer.toString(response.getStatus()), ex.getMessage() + ":error:" + new String(bs, StandardCharsets.UTF_8));
                    }
                } else {
                    throw ex;
                }
            } catch (RestfulException e) {
                throw e;
            } catch (Throwable e) {
                // Failures while reading the error stream rethrow the original client exception;
                // the RestfulException built above is let through instead.
                throw ex;
            }
        }
        if (in != null) {
            return parse(in, charset);
        }
        return null;
    }

    abstract public Object parse(InputStream in, String charset) throws Exception;
}
