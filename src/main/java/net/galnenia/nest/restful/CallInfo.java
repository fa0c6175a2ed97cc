/*
 * Holds a service method's call settings as plain mutable fields with no checks, so a parser sets
 * them one by one; unset timeouts stay 0 and an unset path or method stays null, and readers must
 * handle those defaults.
 */
package net.galnenia.nest.restful;

/**
 * The call definition of a service method (path, HTTP method, timeouts), as read by a parser.
 */
public class CallInfo {
    private String path;

    /**
     * Null until setMethod is called.
     */
    private HttpMethod method;

    private int connectTimeout;

    private int readTimeout;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
