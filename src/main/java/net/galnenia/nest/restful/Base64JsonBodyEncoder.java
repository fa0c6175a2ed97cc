/*
 * Encodes a request object as JSON that is wrapped in Base64 content, using a fresh serializer per
 * call that leaves null values out.
 */
package net.galnenia.nest.restful;

import net.galnenia.commons.httpclient.Base64JsonHttpContent;
import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.util.json.JsonSerializer;

/**
 * 基于Base64的json内容编码器
 */
public class Base64JsonBodyEncoder extends ObjectBodyEncoder {

    @Override
    protected HttpContent toHttpContent(Object obj) {
        JsonSerializer jsonSerializer = new JsonSerializer();
        jsonSerializer.setSerializeNull(false);
        return new Base64JsonHttpContent(obj, jsonSerializer);
    }


}
