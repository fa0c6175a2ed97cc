/*
 * Connects the crud layer to the Arachne request handled on the current thread. Form, action,
 * attributes, parameters, referer and expression evaluation are all read from
 * RequestContext.getContext(). When the request form is not a Crud, getCrud falls back to a
 * per-thread stack of Crud objects, so pushCrud must run on a thread before popCrud. The shared
 * HtmlUIManager rewrites href, src and icon attribute values in string output through the
 * request's UrlTransformer, using a per-thread matcher that is reset before each use.
 */
package net.galnenia.crud.arachne;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.regex.Pattern;

import net.galnenia.arachne.ForwardContext;
import net.galnenia.arachne.PageClass;
import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.PageMethod;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.ResultType;
import net.galnenia.arachne.urltransform.UrlTransformer;
import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.Crud;
import net.galnenia.crud.HttpCrudContext;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.html.HtmlUIManager;

public class ArachneCrudContext implements HttpCrudContext {
    /**
     * Lookbehind finds href, src or icon, up to 50 spaces on each side of '=', and an opening
     * quote, then matches the text up to the next quote; in <a href="/list"> the match is /list.
     */
    private final static Pattern PATTERN = Pattern.compile("(?<=\\b(href|src|icon)\\s{0,50}=\\s{0,50}[\"|'])[^\"']*(?=[\"|'])", Pattern.CASE_INSENSITIVE);
    /**
     * Kept per thread because the matcher carries state between calls and is reset before each
     * use, so concurrent requests must not share one.
     */
    private final static ThreadLocal<StringUtils.BaseStringMatcher> matcherThreadLocal = new ThreadLocal<StringUtils.BaseStringMatcher>() {
        @Override
        protected StringUtils.BaseStringMatcher initialValue() {
            return new StringUtils.BaseStringMatcher() {
                @Override
                public String onMatch(String value, int index) throws Exception {
                    UrlTransformer transformer = getUrlTransformer();
                    if (transformer != null) {
                        String url = transformer.transform(value);
                        if (url != null && !url.equals(value)) {
                            return url;
                        }
                        return null;
                    }
                    return value;
                }
            };
        }
    };
    private final static HtmlUIManager manager = new HtmlUIManager() {

        @Override
        public Object tramsform(Object value) throws Exception {
            if (value instanceof String) {
                UrlTransformer transformer = getUrlTransformer();
                if (transformer != null) {
                    StringUtils.BaseStringMatcher baseStringMatcher = matcherThreadLocal.get();
                    baseStringMatcher.reset();
                    return StringUtils.match((String) value, PATTERN, baseStringMatcher);
                }
            }
            return value;
        }
    };

    public static UrlTransformer getUrlTransformer() {
        return PageConfig.getUrlTransformer(RequestContext.getContext().getRequest());
    }

    /**
     * Per-thread stack of Crud objects, created on the first pushCrud.
     */
    private ThreadLocal<Deque<Crud>> linkedListLocal = new ThreadLocal<Deque<Crud>>();


    @Override
    public Crud getCrud() {
        RequestContext context = RequestContext.getContext();
        Object bean = null;
        if (context != null) {
            bean = context.getForm();
        }
        // The request's form bean takes priority; the stack is consulted only when the form is
        // absent or not a Crud.
        return bean instanceof Crud ? (Crud) bean : peekCrud();
    }

    @Override
    public void pushCrud(Crud crud) {
        getCrudStack(true).push(crud);
    }

    @Override
    public Crud popCrud() {
        return getCrudStack(false).pop();
    }

    @Override
    public Crud peekCrud() {
        Deque<Crud> deque = getCrudStack(false);
        // Null when no stack exists yet or the stack is empty.
        return deque != null && !deque.isEmpty() ? deque.peek() : null;
    }

    /**
     * With init false a missing stack stays null, so callers must handle null.
     */
    private Deque<Crud> getCrudStack(boolean init) {
        Deque<Crud> deque = linkedListLocal.get();
        if (deque == null && init) {
            linkedListLocal.set(deque = new LinkedList<Crud>());
        }
        return deque;
    }

    @Override
    public Class<? extends Crud> getCrudType() {
        RequestContext context = RequestContext.getContext();
        return context == null ? null : context.getFormClass();
    }

    @Override
    public String getAction() {
        RequestContext context = RequestContext.getContext();
        return context == null ? null : context.getMethod();
    }

    @Override
    public String getRefererAction() {
        RequestContext context = RequestContext.getContext();
        // A non-empty pre-action header answers directly, skipping referer parsing.
        String action = context.getHeader("pre-action");
        if (!StringUtils.isEmpty(action)) return action;

        String referer = context.getReferer();
        if (StringUtils.isEmpty(referer)) return null;

        int index = referer.indexOf("://");
        if (index > 0) {
            index = referer.indexOf('/', index + 3);
            if (index <= 0) return null;
            referer = referer.substring(index);
        }
        UrlTransformer transformer = context.getUrlTransformer();
        if (transformer != null) {
            // Reverses URL rewriting so the path can be compared with the page URL patterns.
            referer = transformer.untransform(referer);
        }
        if (StringUtils.isEmpty(referer)) return null;

        PageClass pageClassInfo = context.getPageClassInfo();
        Collection<PageMethod> methods = pageClassInfo.getMethods();
        if (methods != null) {
            // The first page-type method whose pattern matches wins, so the iteration order of
            // getMethods decides ties.
            for (PageMethod method : methods) {
                if (method.getType() == ResultType.page && method.getUrlPattern() != null) {
                    if (method.getUrlPattern().matches(referer, pageClassInfo, method)) {
                        return method.getName();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Object eval(String expr, Object value) throws Exception {
        ForwardContext forwardContext = RequestContext.getContext().getForwardContext();
        // Without a forward context the expression is evaluated by BeanUtils, with null as the
        // third argument.
        return forwardContext == null ? BeanUtils.eval(expr, value, null) : forwardContext.eval(expr, value);
    }

    @Override
    public String getUrl(Class<? extends Crud> crudType, String action, String querys, Object... params) throws Exception {
        return PageClass.getClassInfo(crudType).getUrl(action, querys, params);
    }

    @Override
    public BeanProvider getBeanProvider() {
        return PageConfig.getBeanProvider();
    }

    @Override
    public UIManager getUIManager() {
        return manager;
    }

    @Override
    public void setAttribute(String key, Object value) {
        RequestContext.getContext().setAttribute(key, value);
    }

    @Override
    public <T> T getAttribute(String name) {
        return (T) RequestContext.getContext().getAttribute(name);
    }

    public boolean isHttpPage() {
        // True when the Accept header contains "html", e.g. text/html,application/xhtml+xml.
        return RequestContext.getContext().getAccept().contains("html");
    }

    @Override
    public String getParameter(String name) {
        RequestContext context = RequestContext.getContext();
        if (context != null) {
            return context.get(name);
        }
        return null;

    }

    @Override
    public String[] getParameterValues(String name) {
        RequestContext context = RequestContext.getContext();
        if (context != null) {
            // Multi-valued parameters are read from the underlying servlet request rather than
            // through context.get.
            return context.getRequest().getParameterValues(name);
        }
        return null;

    }


}
