package net.galnenia.arachne.websocket;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * One open WebSocket connection as a WebSocketServlet sees it.
 */
public interface WebSocketSession {

    /**
     * The path of the handshake request, without the query string.
     */
    String getUri();

    /**
     * The handshake request: its headers, query parameters and cookies. It has no body and no
     * HTTP session.
     */
    HttpServletRequest getRequest();

    /**
     * Session attributes last as long as the connection and are separate from the handshake
     * request's attributes.
     */
    Object getAttribute(String name);

    /**
     * A null value removes the name.
     */
    void setAttribute(String name, Object value);

    void removeAttribute(String name);

    void sendText(String text) throws IOException;

    /**
     * Sends a close frame with the code and reason, closes the connection and tells the servlet.
     */
    void close(int code, String reason) throws IOException;
}
