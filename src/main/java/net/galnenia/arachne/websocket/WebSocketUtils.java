package net.galnenia.arachne.websocket;

import java.nio.charset.StandardCharsets;

import net.galnenia.commons.security.SecurityUtils;
import net.galnenia.commons.util.io.Base64;

/**
 * Helpers of the WebSocket handshake (RFC 6455).
 */
public class WebSocketUtils {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * The Sec-WebSocket-Accept value that answers a Sec-WebSocket-Key: Base64 of the SHA-1 of the
     * key followed by the protocol GUID.
     */
    public static String getSecWebsocketAccept(String secWebSocketKey) {
        // Trimmed so spaces around the header value do not change the hash; the key is Base64
        // text, so ISO-8859-1 gives one byte per char.
        byte[] hash = SecurityUtils.digestBytes((secWebSocketKey.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1), "SHA-1");
        return Base64.byteArrayToBase64(hash);
    }
}
