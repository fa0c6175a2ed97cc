package net.galnenia.commons.util.io;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.Inputable;

/**
 * Plain holder of the request, the response and, when the caller has it, the request body.
 */
public class BaseHttpRequestContext implements HttpRequestContext {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final Inputable requestBody;

    public BaseHttpRequestContext(HttpServletRequest request, HttpServletResponse response) {
        this(request, response, null);
    }

    public BaseHttpRequestContext(HttpServletRequest request, HttpServletResponse response, Inputable requestBody) {
        this.request = request;
        this.response = response;
        this.requestBody = requestBody;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Null when the context was made without a body.
     */
    @Override
    public Inputable getRequestBody() {
        return requestBody;
    }
}
