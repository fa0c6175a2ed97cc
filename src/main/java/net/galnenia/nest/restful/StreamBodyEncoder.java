/*
 * Turns the request body values into one raw HTTP body whose content type follows the Java type of
 * the chosen value. It keeps no state, so the shared INSTANCE can serve every call.
 */
package net.galnenia.nest.restful;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.httpclient.StreamHttpContent;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.TypeValue;

/**
 * 流内容编码: sends one value as the raw request body (a stream, Inputable, file or bytes; any
 * other value as its UTF-8 text).
 */
public class StreamBodyEncoder implements RequestBodyEncoder {
    public static final StreamBodyEncoder INSTANCE = new StreamBodyEncoder();

    private static final String OCTET_STREAM = "application/octet-stream";

    /**
     * bodyValues must not be empty when it has no "" key, since the first value is then taken. A
     * present "" key wins even when it maps to null: {"": null, "a": 1} sends no body.
     */
    @Override
    public HttpContent encode(Map<String, Object> bodyValues) throws Exception {
        // The whole body is the unnamed value, or else the first one.
        Object value = bodyValues.containsKey("") ? bodyValues.get("") : bodyValues.values().iterator().next();
        // A TypeValue is unwrapped first, so its inner value picks the branch below.
        if (value instanceof TypeValue) {
            value = ((TypeValue) value).getValue();
        }
        // Returning null means the request goes out with no body.
        if (value == null) {
            return null;
        }
        // InputFile is tested first so that its own content type is kept; an empty type falls back
        // to octet-stream.
        if (value instanceof InputFile) {
            InputFile file = (InputFile) value;
            return new StreamHttpContent(file.getInputable(), StringUtils.isEmpty(file.getType()) ? OCTET_STREAM : file.getType());
        } else if (value instanceof Inputable) {
            return new StreamHttpContent((Inputable) value, OCTET_STREAM);
        } else if (value instanceof InputStream) {
            return new StreamHttpContent(new Inputable.StreamInput((InputStream) value), OCTET_STREAM);
        } else if (value instanceof byte[]) {
            return new StreamHttpContent((byte[]) value, OCTET_STREAM);
        } else {
            // Any other value, such as 42, is sent as the UTF-8 bytes of its DataConvert string
            // form.
            return new StreamHttpContent(DataConvert.getValueString(value).getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8");
        }
    }
}
