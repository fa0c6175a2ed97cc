/*
 * Parses a response body of Base64 text holding JSON. It reads the whole stream as UTF-8 text,
 * decodes the Base64, turns the bytes into a string with the given charset, and parses that JSON.
 */
package net.galnenia.nest.restful;

import java.io.InputStream;

import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.json.JsonParser;

/**
 * 基于Base64的Json响应解析器
 *
 */
public class Base64JsonBodyParser extends ObjectBodyParser {
    @Override
    public String getAccept() throws Exception {
        return "application/json";
    }

    @Override
    public Object parse(InputStream in, String charset) throws Exception {
        String data = new String(IOUtils.streamToBytes(in), "UTF-8");

        data = new String(CommonUtils.base64ToByteArray(data), charset);
        JsonParser jsonParser = new JsonParser(data);
        return jsonParser.parse();
    }
}
