/*
 * Decides for each response whether to return a parsed object or the raw content. The body is
 * buffered into CacheData, and when there is no Content-Disposition header and it is under 102400
 * bytes, the wrapped ObjectBodyParser tries it first. If that parse fails, or the body is larger
 * or carries a disposition, the buffered data is returned, wrapped as an InputFile when a file
 * name can be read from Content-Disposition.
 */
package net.galnenia.nest.restful;

import java.io.InputStream;

import net.galnenia.commons.httpclient.HttpClientException;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.WebUtils;

/**
 * Object 或 流响应解析
 *
 */
public class ObjectOrStreamBodyParser implements ResponseBodyParser {
    private ObjectBodyParser objectBodyParser;

    /**
     * Reuses the JSON and XML singletons for their shared parsers and builds a new wrapper for any
     * other parser.
     */
    public static ObjectOrStreamBodyParser get(ObjectBodyParser objectBodyParser) {
        if (objectBodyParser == JsonBodyParser.INSTANCE) {
            return JsonOrStreamBodyParser.INSTANCE;
        } else if (objectBodyParser == XmlBodyParser.INSTANCE) {
            return XmlOrStreamBodyParser.INSTANCE;
        } else {
            return new ObjectOrStreamBodyParser(objectBodyParser);
        }
    }


    public ObjectOrStreamBodyParser(ObjectBodyParser objectBodyParser) {
        this.objectBodyParser = objectBodyParser;
    }

    @Override
    public String getAccept() throws Exception {
        // Returns null, so this parser advertises no Accept type.
        return null;
    }


    @Override
    public Object parse(HttpResponse response) throws Exception {
        String contentDisposition = response.getHeader("Content-Disposition");
        CacheData cacheData = null;
        try {
            cacheData = new CacheData(response.getInputStream());
        } catch (HttpClientException ex) {
            // On an error without Content-Disposition, the error body is parsed as an object. If
            // that yields nothing, the original client error is rethrown.
            if (StringUtils.isEmpty(contentDisposition)) {
                try {
                    String charset = response.getCharset();
                    if (StringUtils.isEmpty(charset)) {
                        charset = "UTF-8";
                    }
                    InputStream error = response.getErrorStream();
                    if (error != null) {
                        return objectBodyParser.parse(error, charset);
                    }
                } catch (Throwable e2) {
                    throw ex;
                }
            }
            throw ex;
        }

        // Example: a 50000-byte body with no disposition is tried as an object; a 200000-byte one,
        // or any body with a disposition, goes straight to the stream path.
        if (StringUtils.isEmpty(contentDisposition) && cacheData.size() < 102400L) {
            String charset = response.getCharset();
            if (StringUtils.isEmpty(charset)) {
                charset = "UTF-8";
            }
            InputStream in = cacheData.getInputStream();
            try {
                return objectBodyParser.parse(in, charset);
            } catch (Exception e) {
                // not an object body, fall back to the stream
            } finally {
                IOUtils.close(in);
            }
        }
        String fileName = WebUtils.getFileNameFromContentDisposition(contentDisposition);
        if (!StringUtils.isEmpty(fileName)) {
            return new InputFile(cacheData, fileName, response.getContentType());
        }
        // Without a file name the bare CacheData is returned, including when the disposition
        // header is missing.
        return cacheData;
    }
}
