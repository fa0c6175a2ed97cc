/*
 * A stand-in for the WebLogic host class weblogic.servlet.FutureResponseServlet, which no package
 * registry serves. It lets net.galnenia.arachne.comet.WeblogicCometServlet compile and run on a
 * Servlet 3.0 container; on WebLogic the real class comes from the server and this one must not be
 * deployed. It holds only what WeblogicCometServlet uses: the request is put in async mode, so the
 * response stays open after service returns until FutureServletResponse.send() is called. The
 * servlet must be mapped with async-supported.
 */
package weblogic.servlet;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class FutureResponseServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Handles the request; the response is sent when the servlet calls response.send(), which may
     * happen later on another thread.
     */
    public abstract void service(HttpServletRequest request, FutureServletResponse response)
            throws IOException, ServletException;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        AsyncContext asyncContext = request.startAsync(request, response);
        asyncContext.setTimeout(0);
        service(request, new FutureServletResponse(response, asyncContext));
    }
}
