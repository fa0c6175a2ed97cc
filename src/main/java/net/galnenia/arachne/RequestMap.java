/*
 * Serves as the variable root for page expressions: a HashMap whose get turns the names request,
 * session, application, cookie and language into lazily built view maps. These views cover the
 * servlet request, the session, the servlet context, cookies and the current Language. Any other
 * key resolves first to entries put into this map, such as contextPath from the constructor, and
 * then to request attributes. Each view reports itself non-empty and as containing every key, so
 * lookups always go through get. Parameter and header values pass through the optional
 * ParameterFilter before they are returned.
 */
package net.galnenia.arachne;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.commons.util.language.Language;

public class RequestMap extends HashMap<String, Object> {

    private static final long serialVersionUID = -4400483101910813246L;
    private HttpServletRequest request;
    private Language language;
    private HttpServletResponse response;

    /**
     * Session view: reads never create a session and fall back to RequestSession, while writes
     * always go to the HttpSession.
     */
    public class SessionMap extends CollectionUtils.SimpleMap {

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        @Override
        public Object get(Object key) {
            // getSession(false) keeps reads from creating a session; a null attribute value also
            // falls through to the RequestSession lookup.
            HttpSession session = request.getSession(false);
            if (session != null) {
                Object value = session.getAttribute((String) key);
                if (value != null) {
                    return value;
                }
            }
            RequestSession requestSession = RequestSession.getSession(request);
            if (requestSession != null) {
                return requestSession.get((String) key);
            } else {
                return null;
            }
        }

        @Override
        public Object put(String key, Object value) {
            // Writing creates the session if none exists yet, and returns the value the attribute
            // held before.
            HttpSession session = request.getSession();
            Object oldValue = session.getAttribute(key);
            session.setAttribute(key, value);
            return oldValue;
        }

    }

    /**
     * Direct view of request attributes; put returns the value it replaced.
     */
    public class AttributeMap extends CollectionUtils.SimpleMap {

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        @Override
        public Object get(Object key) {
            return request.getAttribute((String) key);
        }


        @Override
        public Object put(String key, Object value) {
            Object oldValue = request.getAttribute(key);
            request.setAttribute(key, value);
            return oldValue;
        }

    }

    /**
     * Single-value parameter view; every value is filtered, and put always throws.
     */
    public class ParameterMap extends CollectionUtils.SimpleMap {

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        @Override
        public Object get(Object key) {
            String value = request.getParameter((String) key);
            return filterParameter(value);
        }


        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException("Method not implemented.");
        }

    }

    public class ParametersMap extends CollectionUtils.SimpleMap {

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        @Override
        public Object get(Object key) {
            // Each value is filtered at its own position; a missing parameter yields null, not an
            // empty array.
            String[] values = request.getParameterValues((String) key);
            if (values == null) {
                return null;
            }
            String[] filtered = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                filtered[i] = filterParameter(values[i]);
            }
            return filtered;
        }


        @Override
        public Object put(String key, Object value) {
            return request.getParameterValues(key);
        }

    }

    /**
     * Header view; a missing header stays null because filterParameter returns null input
     * unchanged.
     */
    public class HeaderMap extends CollectionUtils.SimpleMap {

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        @Override
        public Object get(Object key) {
            return filterParameter(request.getHeader((String) key));
        }

        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException("Method not implemented.");
        }

    }

    /**
     * Backs the root map's "request" entry: four named sub-views, and for any other key a request
     * attribute or else a parameter.
     */
    public class RequestWrapper extends CollectionUtils.SimpleMap {

        private AttributeMap attribute;
        private ParameterMap parameter;
        private ParametersMap parameters;
        private HeaderMap header;

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        /**
         * For key "id", a non-null request attribute "id" wins, otherwise the filtered parameter
         * id is returned; a sub-view name such as "header" always returns the view, never an
         * attribute with that name.
         */
        @Override
        public Object get(Object key) {
            if ("attribute".equals(key)) {
                if (attribute == null) {
                    attribute = new AttributeMap();
                }
                return attribute;
            }
            if ("parameter".equals(key)) {
                if (parameter == null) {
                    parameter = new ParameterMap();
                }
                return parameter;
            }
            if ("parameters".equals(key)) {
                if (parameters == null) {
                    parameters = new ParametersMap();
                }
                return parameters;
            }
            if ("header".equals(key)) {
                if (header == null) {
                    header = new HeaderMap();
                }
                return header;
            }
            Object value = request.getAttribute((String) key);
            if (value != null) {
                return value;
            } else {
                return filterParameter(request.getParameter((String) key));
            }
        }


        @Override
        public Object put(String key, Object value) {
            // Writes become request attributes and return null rather than the old value.
            request.setAttribute(key, value);
            return null;
        }
    }

    public class ApplicationMap extends CollectionUtils.SimpleMap {

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        @Override
        public Object get(Object key) {
            // Reads and writes the servlet context from PageConfig, so values stored here are
            // visible across requests.
            return PageConfig.getServletContext().getAttribute((String) key);
        }


        @Override
        public Object put(String key, Object value) {
            PageConfig.getServletContext().setAttribute(key, value);
            return null;
        }
    }

    public class CookieMap extends CollectionUtils.SimpleMap {

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        @Override
        public Object get(Object key) {
            return WebUtils.getCookie(request, (String) key);
        }

        @Override
        public Object put(String key, Object value) {
            // A null value is stored as an empty cookie value.
            WebUtils.setCookie(response, request, key, value == null ? "" : value.toString());
            return null;
        }
    }

    public class LanguageMap extends CollectionUtils.SimpleMap {

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        @Override
        public Object get(Object key) {
            // Words are resolved against variableContext when it is set, otherwise against this
            // whole map; when no word is found, Boolean.TRUE is returned instead of null.
            String s = language.getWord((String) key, null, variableContext == null ? RequestMap.this : variableContext);
            return s == null ? Boolean.TRUE : s;
        }

        @Override
        public Object put(String key, Object value) {
            // Writes are ignored and nothing is stored.
            return null;
        }

        public String getWord(String message, List args) {
            // The message doubles as its own default text; args is converted with toArray, so it
            // must not be null.
            return language.getWord(message, message, args.toArray());
        }

        public String getWord(String message) {
            return language.getWord(message, message, variableContext == null ? RequestMap.this : variableContext);
        }
    }

    private SessionMap session;
    private CookieMap cookie;
    private RequestWrapper requestWrapper;
    private ApplicationMap application;
    private LanguageMap languageMap;
    /**
     * Optional extra variable source for language lookups; it can be replaced after construction
     * through setVariableContext.
     */
    private Map<String, Object> variableContext;
    private ParameterFilter parameterFilter;

    public RequestMap(RequestContext context) {
        this(context, null);
    }

    /**
     * Captures the request, the response and the current Language once; contextPath is stored as a
     * plain entry, so get finds it in the underlying map.
     */
    public RequestMap(RequestContext context, Map<String, Object> variableContext) {
        this.request = context.getRequest();
        this.response = context.getResponse();
        this.language = Language.getLanguage();
        put("contextPath", request.getContextPath());
        this.variableContext = variableContext;
    }

    /**
     * Reserved names are checked before stored entries, so put("session", x) cannot hide the
     * session view.
     */
    @Override
    public Object get(Object key) {
        if ("request".equals(key)) {
            if (requestWrapper == null) {
                requestWrapper = new RequestWrapper();
            }
            return requestWrapper;
        }

        if ("session".equals(key)) {
            if (session == null) {
                session = new SessionMap();
            }
            return session;
        }

        if ("application".equals(key)) {
            if (application == null) {
                application = new ApplicationMap();
            }
            return application;
        }

        if ("cookie".equals(key)) {
            if (cookie == null) {
                cookie = new CookieMap();
            }
            return cookie;
        }

        if ("language".equals(key)) {
            if (languageMap == null) {
                languageMap = new LanguageMap();
            }
            return languageMap;
        }

        // containsKey is used instead of a null check, so a stored null value still takes
        // precedence over a request attribute of the same name.
        if (super.containsKey(key)) {
            return super.get(key);
        }

        return request.getAttribute((String) key);
    }

    @Override
    public boolean containsKey(Object key) {
        // Mirrors get: true for reserved names, for stored keys and for non-null request
        // attributes; a non-String key that reaches the attribute check throws ClassCastException.
        return "request".equals(key) || "session".equals(key) || "application".equals(key) || "cookie".equals(key)
                || "language".equals(key) || super.containsKey(key) || request.getAttribute((String) key) != null;
    }

    public void setVariableContext(Map<String, Object> variableContext) {
        this.variableContext = variableContext;
    }

    /**
     * The filter may be set after the views are created; each later filterParameter call uses
     * whichever filter is current.
     */
    public void setParameterFilter(ParameterFilter parameterFilter) {
        this.parameterFilter = parameterFilter;
    }

    protected String filterParameter(String s) {
        // Null and empty strings are returned untouched, so the filter only ever receives
        // non-empty text.
        if (StringUtils.isEmpty(s))
            return s;
        if (parameterFilter != null) {
            s = parameterFilter.filter(s);
        }
        return s;
    }

    /**
     * Transforms each non-empty parameter or header value before expressions see it.
     */
    public interface ParameterFilter {
        String filter(String s);
    }
}
