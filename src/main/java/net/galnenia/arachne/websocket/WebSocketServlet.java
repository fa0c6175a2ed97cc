package net.galnenia.arachne.websocket;

/**
 * Handles the WebSocket connections whose URI matches the pattern it was registered with in a
 * WebSocketServer.
 */
public interface WebSocketServlet {

    /**
     * Called once the handshake has succeeded.
     */
    void onOpen(WebSocketSession session) throws Exception;

    /**
     * Called for each complete text or binary message; the message is closed after it returns.
     */
    void onMessage(WebSocketMessage message, WebSocketSession session) throws Exception;

    /**
     * Called once when the connection is closed, by either side.
     */
    void onClose(WebSocketSession session, int code, String reason) throws Exception;
}
