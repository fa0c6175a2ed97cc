/*
 * Renders a forward by including the JSP at path into the current response, after turning off
 * caching. A segment is refused with a PageException, and a ServletException from the include goes
 * to ExceptionUtils.handleException.
 */
package net.galnenia.arachne.result;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.PageException;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.io.WebUtils;

/**
 * jsp跳转
 */
public class JspForwardProcessor implements ForwardProcessor {

    private static final JspForwardProcessor INSTANCE = new JspForwardProcessor();

    public static JspForwardProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean process(String path, Object form, HttpServletRequest request, HttpServletResponse response, String segment) throws Exception {
        // Headers are set before the include because an included resource cannot change response
        // headers.
        WebUtils.setNoCache(response);
        if (segment != null){
            throw new PageException("unsupport segment in jsp");
        }
        try {
            request.getRequestDispatcher(path).include(request, response);
        } catch (ServletException ex) {
            ExceptionUtils.handleException(ex);
        }
        return true;
    }
}
