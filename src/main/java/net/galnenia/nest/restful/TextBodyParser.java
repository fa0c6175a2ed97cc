/*
 * Reads the whole response body into memory and decodes it with the charset that ObjectBodyParser
 * passes in.
 */
package net.galnenia.nest.restful;

import java.io.InputStream;

import net.galnenia.commons.util.IOUtils;

/**
 * 文本响应解析: the body as a String in the response charset.
 */
public class TextBodyParser extends ObjectBodyParser {
    public static final TextBodyParser INSTANCE = new TextBodyParser();

    @Override
    public String getAccept() throws Exception {
        return "text/plain, */*";
    }

    @Override
    public Object parse(InputStream in, String charset) throws Exception {
        return new String(IOUtils.streamToBytes(in), charset);
    }
}
