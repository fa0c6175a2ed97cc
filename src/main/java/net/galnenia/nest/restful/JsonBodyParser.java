/*
 * Reads the whole response stream into bytes, decodes them with the given charset and parses the
 * text as JSON; getAccept advertises application/json.
 */
package net.galnenia.nest.restful;

import java.io.InputStream;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.json.JsonParser;

/**
 * json 响应解析
 *
 */
public class JsonBodyParser extends ObjectBodyParser {
    public static final JsonBodyParser INSTANCE = new JsonBodyParser();

    @Override
    public String getAccept() throws Exception {
        return "application/json";
    }

    @Override
    public Object parse(InputStream in, String charset) throws Exception {
        byte[] bs = IOUtils.streamToBytes(in);
        // An empty body yields null rather than a parse error.
        if (bs.length == 0) {
            return null;
        }
        String s = new String(bs, charset);
        try {
            JsonParser parser = new JsonParser(s);
            return parser.parse();
        } catch (Throwable ex) {
            // Any parse failure is rethrown as a RestfulException carrying the raw text.
            throw new RestfulException(s);
        }
    }
}
