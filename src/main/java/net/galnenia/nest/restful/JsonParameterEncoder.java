/*
 * Encodes a single request parameter value as JSON text with a fresh serializer; the name,
 * parameter type and extra object arguments are ignored.
 */
package net.galnenia.nest.restful;

import net.galnenia.commons.util.json.JsonSerializer;

/**
 * Json 参数编码
 *
 */
public class JsonParameterEncoder implements RequestParameterEncoder {
    public static final JsonParameterEncoder INSTANCE = new JsonParameterEncoder();

    @Override
    public Object encode(Object value, String name, String parameterType, Object obj) throws Exception {
        JsonSerializer jsonSerializer = new JsonSerializer();
        jsonSerializer.serialize(value);
        return jsonSerializer.toString();
    }
}
