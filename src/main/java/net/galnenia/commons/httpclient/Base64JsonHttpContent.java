/*
 * Sends the JSON bytes that JsonHttpContent produces as their Base64 text, so a receiver has to
 * decode the Base64 before it can parse the JSON.
 */
package net.galnenia.commons.httpclient;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.json.JsonSerializer;

/**
 * Like JsonHttpContent, but the UTF-8 JSON bytes are sent Base64-encoded, as plain text.
 */
public class Base64JsonHttpContent extends JsonHttpContent {

    public Base64JsonHttpContent(Object obj, JsonSerializer serializer) {
        super(obj, serializer);
    }

    /**
     * Overrides the inherited content type, because the body on the wire is Base64 text and not
     * JSON.
     */
    @Override
    public String getContentType(HttpRequest request) {
        return "text/plain;charset=UTF-8";
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(CommonUtils.byteArrayToBase64(getJsonBytes()).getBytes(StandardCharsets.UTF_8));
    }
}
