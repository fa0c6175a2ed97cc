/*
 * A stand-in for the WebLogic host class weblogic.servlet.FutureServletResponse, which no package
 * registry serves; see FutureResponseServlet. It wraps the container's response of an async
 * request, and send() completes that request.
 */
package weblogic.servlet;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class FutureServletResponse extends HttpServletResponseWrapper {

    private final AsyncContext asyncContext;

    FutureServletResponse(HttpServletResponse response, AsyncContext asyncContext) {
        super(response);
        this.asyncContext = asyncContext;
    }

    /**
     * Flushes the response and ends the request.
     */
    public void send() throws IOException {
        flushBuffer();
        asyncContext.complete();
    }
}
