package net.galnenia.arachne;

import java.io.Serializable;

/**
 * Description of one page method as sent to the client inside PageClassInfo: its name, URL,
 * parameter names, result type and HTTP method.
 */
public class PageMethodInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String url;
    /**
     * May be null when not set. The array is stored and returned as is, not copied.
     */
    private String[] parameterNames;
    private ResultType type;
    /**
     * all means any HTTP method is accepted.
     */
    private HttpMethod method;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String[] getParameterNames() {
        return parameterNames;
    }

    public void setParameterNames(String[] parameterNames) {
        this.parameterNames = parameterNames;
    }

    public ResultType getType() {
        return type;
    }

    public void setType(ResultType type) {
        this.type = type;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }
}
