/*
 * Implements PageContext over a TemplateContext so JSP tag handlers can run inside a template. The
 * constructor registers the instance as the context's PageContext extra, and the static get looks
 * it up, failing when none is registered. Page scope reads and writes template variables, while
 * request, session and application scopes go to the servlet objects. pushBody and popBody keep a
 * stack of earlier writers, so calls must come in pairs to restore the template output. initialize
 * and release do nothing, and the EL accessors return null.
 */
package net.galnenia.proteus.jsp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

import net.galnenia.proteus.BaseTemplateWriter;
import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.TemplateWriter;

/**
 * PageContext for JSP tags run in a template. It puts itself into the template context, where
 * the page scope is the template's variables; a pushed body content takes the template output
 * too until it is popped. Tag attributes are evaluated by the template, so there is no JSP EL.
 */
public class JspPageContextImp extends PageContext {
    private final TemplateContext templateContext;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ServletConfig config;
    private JspWriter out;
    /**
     * Each entry holds the JspWriter and the template writer that were current before a pushBody,
     * in that order.
     */
    private final Deque<Object[]> bodies = new ArrayDeque<Object[]>();
    /** the tag handler running now */
    Tag current;

    public JspPageContextImp(TemplateContext templateContext, HttpServletRequest request, HttpServletResponse response,
            ServletConfig config, JspWriter out) {
        this.templateContext = templateContext;
        this.request = request;
        this.response = response;
        this.config = config;
        this.out = out;
        // Registering here is what makes get succeed for this template context afterwards.
        templateContext.setExtra(PageContext.class, this);
    }

    static JspPageContextImp get(TemplateContext context) {
        JspPageContextImp pageContext = context.getExtra(PageContext.class);
        if (pageContext == null) {
            // Fails loudly instead of returning null, so callers need no null check.
            throw new IllegalStateException("no JSP page context in this template context");
        }
        return pageContext;
    }

    @Override
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) {
    }

    @Override
    public void release() {
    }

    @Override
    public HttpSession getSession() {
        // Passing false means no session is created; the result is null when there is none.
        return request.getSession(false);
    }

    @Override
    public Object getPage() {
        return templateContext.getProcessor();
    }

    @Override
    public ServletRequest getRequest() {
        return request;
    }

    @Override
    public ServletResponse getResponse() {
        return response;
    }

    @Override
    public Exception getException() {
        return null;
    }

    @Override
    public ServletConfig getServletConfig() {
        return config;
    }

    @Override
    public ServletContext getServletContext() {
        // With no servlet config, the servlet context is taken from the request.
        return config != null ? config.getServletContext() : request.getServletContext();
    }

    @Override
    public void forward(String relativeUrlPath) throws ServletException, IOException {
        request.getRequestDispatcher(relativeUrlPath).forward(request, response);
    }

    @Override
    public void include(String relativeUrlPath) throws ServletException, IOException {
        // Delegates to the two-argument form, which ignores the flush flag.
        include(relativeUrlPath, true);
    }

    /**
     * Includes another template.
     */
    @Override
    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        try {
            templateContext.include(relativeUrlPath);
        } catch (IOException | ServletException ex) {
            // IO and servlet exceptions pass through unchanged. Any other failure from the
            // template include is wrapped to fit the declared exceptions.
            throw ex;
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    @Override
    public void handlePageException(Exception e) throws ServletException, IOException {
        // There is no error page; the exception is rethrown, wrapped.
        throw new ServletException(e);
    }

    @Override
    public void handlePageException(Throwable t) throws ServletException, IOException {
        throw new ServletException(t);
    }

    @Override
    public BodyContent pushBody() {
        // The new body content is built on the current out, and the template writer is swapped for
        // one writing into it. Template output between push and pop therefore lands in the body.
        JspWriterImp body = new JspWriterImp(out);
        bodies.push(new Object[] {out, templateContext.getWriter()});
        out = body;
        templateContext.setWriter(new BaseTemplateWriter(new PrintWriter(body)));
        return body;
    }

    @Override
    public JspWriter popBody() {
        // ArrayDeque.pop throws NoSuchElementException if popBody is called without a matching
        // pushBody.
        Object[] saved = bodies.pop();
        out = (JspWriter) saved[0];
        templateContext.setWriter((TemplateWriter) saved[1]);
        return out;
    }

    @Override
    public void setAttribute(String name, Object value) {
        setAttribute(name, value, PAGE_SCOPE);
    }

    @Override
    public void setAttribute(String name, Object value, int scope) {
        // A null value removes the attribute from that scope instead of storing null.
        if (value == null) {
            removeAttribute(name, scope);
        } else if (scope == PAGE_SCOPE) {
            templateContext.setVariable(name, value);
        } else if (scope == REQUEST_SCOPE) {
            request.setAttribute(name, value);
        } else if (scope == SESSION_SCOPE) {
            // Unlike reads, a session-scope write calls getSession(), which creates a session if
            // needed.
            request.getSession().setAttribute(name, value);
        } else {
            // Any scope value other than page, request or session is treated as application scope,
            // here and in the reads below.
            getServletContext().setAttribute(name, value);
        }
    }

    @Override
    public Object getAttribute(String name) {
        return getAttribute(name, PAGE_SCOPE);
    }

    @Override
    public Object getAttribute(String name, int scope) {
        if (scope == PAGE_SCOPE) {
            return templateContext.getVariable(name);
        } else if (scope == REQUEST_SCOPE) {
            return request.getAttribute(name);
        } else if (scope == SESSION_SCOPE) {
            HttpSession session = getSession();
            return session == null ? null : session.getAttribute(name);
        }
        return getServletContext().getAttribute(name);
    }

    @Override
    public Object findAttribute(String name) {
        // Takes the first scope holding a non-null value, with page first. For example, a name set
        // in both request and application yields the request value.
        int scope = getAttributesScope(name);
        return scope == 0 ? null : getAttribute(name, scope);
    }

    @Override
    public void removeAttribute(String name) {
        // PageContext defines the four scopes as consecutive ints from PAGE_SCOPE to
        // APPLICATION_SCOPE, so this loop visits each of them once.
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
            removeAttribute(name, scope);
        }
    }

    @Override
    public void removeAttribute(String name, int scope) {
        if (scope == PAGE_SCOPE) {
            templateContext.removeVariable(name);
        } else if (scope == REQUEST_SCOPE) {
            request.removeAttribute(name);
        } else if (scope == SESSION_SCOPE) {
            HttpSession session = getSession();
            if (session != null) {
                session.removeAttribute(name);
            }
        } else {
            getServletContext().removeAttribute(name);
        }
    }

    @Override
    public int getAttributesScope(String name) {
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
            if (getAttribute(name, scope) != null) {
                return scope;
            }
        }
        // 0 is not a scope constant; it means the name was found in no scope.
        return 0;
    }

    @Override
    public Enumeration<String> getAttributeNamesInScope(int scope) {
        if (scope == PAGE_SCOPE) {
            return Collections.enumeration(templateContext.getVariableNames());
        } else if (scope == REQUEST_SCOPE) {
            return request.getAttributeNames();
        } else if (scope == SESSION_SCOPE) {
            HttpSession session = getSession();
            return session == null ? Collections.<String>emptyEnumeration() : session.getAttributeNames();
        }
        return getServletContext().getAttributeNames();
    }

    @Override
    public JspWriter getOut() {
        return out;
    }

    @Override
    public ExpressionEvaluator getExpressionEvaluator() {
        // Attribute expressions are evaluated by the template, so no JSP evaluator is offered.
        return null;
    }

    @Override
    public VariableResolver getVariableResolver() {
        return null;
    }

    @Override
    public ELContext getELContext() {
        return null;
    }
}
