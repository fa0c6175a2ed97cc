/*
 * Supplies the JSON form of ObjectBodyEncoder: the prepared body object is wrapped in
 * JsonHttpContent with a serializer set to leave null values out.
 */
package net.galnenia.nest.restful;

import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.httpclient.JsonHttpContent;
import net.galnenia.commons.util.json.JsonSerializer;

/**
 * Json 编码
 *
 */
public class JsonBodyEncoder extends ObjectBodyEncoder {

    public static final JsonBodyEncoder INSTANCE = new JsonBodyEncoder();

    @Override
    protected HttpContent toHttpContent(Object obj) {
        JsonSerializer serializer = new JsonSerializer();
        serializer.setSerializeNull(false);
        return new JsonHttpContent(obj, serializer);
    }
}
