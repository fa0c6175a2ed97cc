/*
 * Drives one WebSocket connection from handshake to close. parseHeaders reads the request line and
 * headers, refuses anything that is not a GET upgrade for a served URI, and otherwise writes the
 * 101 answer and builds a proxy request over the parsed URI, query and headers. Afterwards process
 * takes each complete message and answers pings and closes or passes data to the servlet.
 * close(int, String) and reportClose share the session lock and the closeReported flag so the
 * servlet hears of the end once.
 */
package net.galnenia.arachne.websocket;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.io.CacheData;

/**
 * The server side of one WebSocket connection: answers the handshake, turns complete frames into
 * pings, closes and messages for its servlet, and keeps the session attributes. Subclasses bring
 * the transport (streams or an NIO channel) and close it in close().
 */
public abstract class ArachneWebSocketSession extends WebSocketBase implements WebSocketSession {
    /**
     * parseHeaders asks it, through getServlet(this), whether anything serves the parsed URI; a
     * null answer refuses with 404.
     */
    WebSocketServer server;

    /**
     * Set by the creating server after construction; the handshake request reads the local port
     * and remote address from it and answers 0 or null while it is unset.
     */
    Socket socket;

    /**
     * Null until setServlet; while null, process drops text and binary messages and reportClose
     * does nothing.
     */
    private WebSocketServlet servlet;

    /**
     * Path of the request target before the first '?'; null until a request line is read.
     */
    private String uri;

    private String queryString;

    /**
     * Built only by a handshake that succeeds; null otherwise.
     */
    private HttpServletRequest request;

    /**
     * Read and set under this object's lock in reportClose, so a close frame and a dropped
     * connection don't both reach onClose.
     */
    private boolean closeReported;

    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    protected ArachneWebSocketSession(WebSocketServer server) {
        this.server = server;
    }

    /**
     * Releases the connection without a close frame and removes the session from its server.
     */
    protected abstract void close();

    void setServlet(WebSocketServlet servlet) {
        this.servlet = servlet;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // The concurrent map accepts no null values, so a null turns into a removal.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * Reads the handshake request (request line, then headers) and answers it: 101 when it is a
     * WebSocket upgrade whose URI a servlet is registered for, else 400 or 404 and the connection
     * is closed.
     *
     * @return true when the connection is upgraded
     */
    boolean parseHeaders(Iterable<String> headers) throws IOException {
        // Only the first line is the request line; every later line is read as a header.
        boolean first = true;
        for (String line : headers) {
            if (first) {
                first = false;
                // Splitting on runs of whitespace, "GET /chat?room=1 HTTP/1.1" gives three parts;
                // fewer parts or a method other than GET is refused before any header is read.
                String[] sp = line.trim().split("\\s+");
                if (sp.length < 3 || !"GET".equalsIgnoreCase(sp[0])) {
                    return refuse("400 Bad Request");
                }
                int index = sp[1].indexOf('?');
                // For "/chat?room=1" this yields uri "/chat" and queryString "room=1".
                uri = index < 0 ? sp[1] : sp[1].substring(0, index);
                // A target ending in '?' gives an empty query string, not null.
                queryString = index < 0 ? null : sp[1].substring(index + 1);
                continue;
            }
            int index = line.indexOf(':');
            // A line with no colon, or a colon first, is skipped; name and value are trimmed.
            if (index > 0) {
                addHeader(line.substring(0, index).trim(), line.substring(index + 1).trim());
            }
        }
        // Checked after every line is read, so an empty header list leaves uri null and is refused
        // with 400.
        String key = findHeader("Sec-WebSocket-Key");
        if (uri == null || key == null || !"websocket".equalsIgnoreCase(findHeader("Upgrade"))) {
            return refuse("400 Bad Request");
        }
        // The lookup is given this session, so uri must already be set here.
        if (server.getServlet(this) == null) {
            return refuse("404 Not Found");
        }
        // A dynamic proxy answers every HttpServletRequest method through HandshakeRequest, which
        // reads the fields parsed above.
        request = (HttpServletRequest) Proxy.newProxyInstance(ArachneWebSocketSession.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, new HandshakeRequest());
        // The accept value is derived from the client's key; the blank line ends the HTTP
        // response.
        writeResponse("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + WebSocketUtils.getSecWebsocketAccept(key) + "\r\n\r\n");
        setLastTime();
        return true;
    }

    private boolean refuse(String status) throws IOException {
        // The connection is closed even when writing the refusal fails; that IOException then
        // propagates instead of false being returned.
        try {
            writeResponse("HTTP/1.1 " + status + "\r\nConnection: close\r\nContent-Length: 0\r\n\r\n");
        } finally {
            close();
        }
        return false;
    }

    private void writeResponse(String response) throws IOException {
        // ISO-8859-1 turns each character of the ASCII response into one byte.
        out.write(response.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * The header values, the name matched without regard to case as HTTP wants.
     */
    private List<String> findHeaders(String name) {
        // Scans every stored name because names keep the client's case, e.g. "sec-websocket-key"
        // is still found by "Sec-WebSocket-Key".
        List<String> values = new ArrayList<String>();
        for (String headerName : getHeaderNames()) {
            if (headerName.equalsIgnoreCase(name)) {
                // Values of names that differ only in case are merged in the order getHeaderNames
                // gives.
                values.addAll(Arrays.asList(getHeaders(headerName)));
            }
        }
        return values;
    }

    private String findHeader(String name) {
        List<String> values = findHeaders(name);
        // The first merged value, or null when no header of that name was sent.
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Handles one complete message (all its fragments in data): answers a ping, answers and
     * reports a close, passes text and binary to the servlet.
     */
    void process(CacheData data, int opcode) throws Exception {
        // Every frame kind counts as activity, pongs included.
        setLastTime();
        try {
            if (opcode == WebSocketOpcode.PING) {
                pong(data.getBytes());
            } else if (opcode == WebSocketOpcode.CLOSE) {
                byte[] bytes = data.getBytes();
                // 1000 is used when the close payload is empty or only one byte long.
                int code = 1000;
                String reason = "";
                if (bytes.length >= 2) {
                    // The first two payload bytes hold the code big-endian, e.g. 0x03 0xE9 gives
                    // 1001; the remaining bytes are the reason.
                    code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
                    reason = new String(bytes, 2, bytes.length - 2, encoding());
                }
                try {
                    // Echoes the peer's own code and reason, then closes and reports them.
                    close(code, reason);
                } catch (IOException ex) {
                    // the peer may drop the connection right after its close frame
                }
            } else if (opcode != WebSocketOpcode.PONG && servlet != null) {
                // Pongs are dropped without delivery; a null message from getMessage also delivers
                // nothing.
                WebSocketMessage message = getMessage(opcode, data);
                if (message != null) {
                    try {
                        servlet.onMessage(message, this);
                    } finally {
                        // Closed even when onMessage throws, and that exception still leaves
                        // process.
                        message.close();
                    }
                }
            }
        } finally {
            // Frees the buffered fragments whether handling succeeds or throws.
            data.clear();
        }
    }

    @Override
    public synchronized void close(int code, String reason) throws IOException {
        // Does nothing once the closed flag is set.
        if (closed) {
            return;
        }
        try {
            // A close frame is only written on an opened connection, using the session encoding
            // and mask flag.
            if (opened) {
                WebSocketDataSend.sendClose(out, code, reason, encoding(), mask);
            }
        } finally {
            // Releasing and reporting run even when writing the frame fails, in this order, so
            // onClose runs after the connection is released.
            close();
            reportClose(code, reason);
        }
    }

    /**
     * Tells the servlet that the connection has ended, once per session.
     */
    synchronized void reportClose(int code, String reason) {
        // Returning while no servlet is set leaves closeReported false, so a later call after
        // setServlet still reports.
        if (closeReported || servlet == null) {
            return;
        }
        closeReported = true;
        try {
            // Any throwable from onClose is logged and swallowed, so the close itself completes.
            servlet.onClose(this, code, reason);
        } catch (Throwable ex) {
            ExceptionUtils.logException(ex);
        }
    }

    private String encoding() {
        // UTF-8 unless an encoding was set; it decodes close reasons and query parameters.
        return characterEncoding == null ? "UTF-8" : characterEncoding;
    }

    /**
     * The handshake request seen as an HttpServletRequest: a GET without body or HTTP session.
     * Methods it does not answer return null, 0 or false.
     */
    private class HandshakeRequest implements InvocationHandler {
        /**
         * Request attributes are kept apart from the session attributes and live only on this
         * proxy.
         */
        private final Map<String, Object> requestAttributes = new ConcurrentHashMap<String, Object>();

        /**
         * Parsed once on first use; setCharacterEncoding clears it so the next read decodes with
         * the new encoding.
         */
        private Map<String, String[]> parameters;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The first argument, or null when there is none.
            Object arg = args == null || args.length == 0 ? null : args[0];
            switch (method.getName()) {
            case "getMethod":
                return "GET";
            case "getRequestURI":
                return uri;
            case "getQueryString":
                return queryString;
            case "getContextPath":
                return "";
            case "getScheme":
                return "http";
            case "getServerName":
                String host = findHeader("Host");
                // Drops a trailing port, e.g. "myhost:8080" becomes "myhost".
                return host == null ? null : host.replaceFirst(":\\d+$", "");
            case "getLocalPort":
                return socket == null ? 0 : socket.getLocalPort();
            case "getRemoteAddr":
                return socket == null ? null : socket.getInetAddress().getHostAddress();
            case "getHeader":
                return findHeader((String) arg);
            case "getHeaders":
                return Collections.enumeration(findHeaders((String) arg));
            case "getHeaderNames":
                return Collections.enumeration(getHeaderNames());
            case "getContentLength":
                // -1 means the length is unknown, as the request has no body.
                return -1;
            case "getCharacterEncoding":
                return characterEncoding;
            case "setCharacterEncoding":
                characterEncoding = (String) arg;
                parameters = null;
                return null;
            case "getParameter":
                String[] values = getParameters().get(arg);
                return values == null ? null : values[0];
            case "getParameterValues":
                return getParameters().get(arg);
            case "getParameterMap":
                return Collections.unmodifiableMap(getParameters());
            case "getAttribute":
                return requestAttributes.get(arg);
            case "setAttribute":
                if (args[1] == null) {
                    requestAttributes.remove(arg);
                } else {
                    requestAttributes.put((String) arg, args[1]);
                }
                return null;
            case "removeAttribute":
                requestAttributes.remove(arg);
                return null;
            case "getLocale":
                String language = findHeader("Accept-Language");
                if (language == null || language.trim().isEmpty()) {
                    return Locale.getDefault();
                }
                // Only the first tag counts, e.g. "fr-CA,fr;q=0.9" gives fr-CA and quality weights
                // are ignored.
                return Locale.forLanguageTag(language.split("[,;]")[0].trim());
            case "getCookies":
                return getCookies();
            case "hashCode":
                // Identity hashCode and equals keep the proxy usable as a map key without calling
                // back into itself.
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == arg;
            case "toString":
                return "GET " + uri;
            default:
                // Methods returning boolean, long or int need a value the proxy can unbox;
                // returning null for them would throw NullPointerException.
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                } else if (type == long.class) {
                    return 0L;
                } else if (type == int.class) {
                    return 0;
                }
                return null;
            }
        }

        private synchronized Map<String, String[]> getParameters() throws IOException {
            if (parameters == null) {
                Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
                if (queryString != null) {
                    // Splits on '&' and skips empty pairs, e.g. "a=1&&a=2&b" gives a=[1,2] and
                    // b=[""].
                    for (String pair : queryString.split("&")) {
                        if (pair.isEmpty()) {
                            continue;
                        }
                        int index = pair.indexOf('=');
                        // Name and value are decoded separately after splitting at the first '=',
                        // so "a=b=c" has value "b=c" and an encoded %3D never splits a pair.
                        String name = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), encoding());
                        String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), encoding());
                        List<String> list = map.get(name);
                        if (list == null) {
                            map.put(name, list = new ArrayList<String>());
                        }
                        list.add(value);
                    }
                }
                // The lists become arrays, keeping the order in which names first appeared.
                parameters = new LinkedHashMap<String, String[]>();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    parameters.put(entry.getKey(), entry.getValue().toArray(new String[0]));
                }
            }
            return parameters;
        }

        private Cookie[] getCookies() {
            List<Cookie> cookies = new ArrayList<Cookie>();
            for (String header : findHeaders("Cookie")) {
                // Each Cookie header is split on ';' and each pair is trimmed; a pair with no '='
                // or with '=' first is skipped.
                for (String pair : header.split(";")) {
                    int index = pair.indexOf('=');
                    if (index > 0) {
                        try {
                            cookies.add(new Cookie(pair.substring(0, index).trim(), pair.substring(index + 1).trim()));
                        } catch (IllegalArgumentException ex) {
                            // a reserved or invalid cookie name, e.g. $Version
                        }
                    }
                }
            }
            // Null rather than an empty array when no cookie was parsed, as a servlet request's
            // getCookies answers.
            return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
        }
    }
}
