package net.galnenia.arachne;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.io.WebUtils;

/**
 * The dispatcher: serves every request of its mapping (e.g. *.do) by the page method its URI
 * names. Its start runs the page layer's one-time initialisation, so map it with
 * load-on-startup.
 */
public class PageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // super.init must come first, because it stores the config that service later obtains
        // through getServletConfig.
        PageInit.init(config);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A new request context is made for every request, and the URI chooses the page method.
        RequestContext.createContext(request, response, getServletConfig()).process(WebUtils.getRequestURI(request));
    }
}
