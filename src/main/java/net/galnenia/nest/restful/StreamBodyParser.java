package net.galnenia.nest.restful;

import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.WebUtils;

/**
 * 流响应解析: keeps the body as data, an InputFile when Content-Disposition names a file. An
 * error status throws the client's HttpClientException.
 */
public class StreamBodyParser implements ResponseBodyParser {
    public static final StreamBodyParser INSTANCE = new StreamBodyParser();

    /**
     * Null, so no Accept header is sent: any type of body is taken.
     */
    @Override
    public String getAccept() throws Exception {
        // Doc comment above explains this.
        return null;
    }

    @Override
    public Object parse(HttpResponse response) throws Exception {
        // The same cached data is returned either plain or wrapped in an InputFile.
        CacheData cacheData = response.getInputStreamAndCache();
        // An absent header or a header without a file name gives an empty name, so the plain
        // CacheData is returned.
        String fileName = WebUtils.getFileNameFromContentDisposition(response.getHeader("Content-Disposition"));
        if (!StringUtils.isEmpty(fileName)) {
            // The response content type is kept as the file's type.
            return new InputFile(cacheData, fileName, response.getContentType());
        }
        return cacheData;
    }
}
