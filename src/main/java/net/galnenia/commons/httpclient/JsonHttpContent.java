package net.galnenia.commons.httpclient;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.galnenia.commons.util.json.JsonSerializer;

/**
 * An object sent as UTF-8 JSON, written by the given serializer (which carries the options, such
 * as leaving nulls out). The object is serialized once, on the first write.
 */
public class JsonHttpContent implements HttpContent {
    private final Object obj;
    private final JsonSerializer serializer;
    /**
     * Kept after the first write, so the body can be sent again without serializing anew.
     */
    private byte[] bytes;

    public JsonHttpContent(Object obj, JsonSerializer serializer) {
        this.obj = obj;
        this.serializer = serializer;
    }

    @Override
    public String getContentType(HttpRequest request) {
        return "application/json;charset=UTF-8";
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(getJsonBytes());
    }

    protected byte[] getJsonBytes() throws IOException {
        if (bytes == null) {
            try {
                serializer.serialize(obj);
            } catch (IOException | RuntimeException ex) {
                // IOException and unchecked exceptions pass through unchanged. Other checked
                // exceptions from serialize are wrapped in an IOException.
                throw ex;
            } catch (Exception ex) {
                throw new IOException("serialize " + obj.getClass().getName() + " to json failed", ex);
            }
            // After serialize, the serializer's toString gives the JSON text.
            bytes = serializer.toString().getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }
}
