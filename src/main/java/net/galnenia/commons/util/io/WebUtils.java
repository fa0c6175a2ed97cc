/*
 * Gathers static helpers for servlet code: naming the browser and OS from the User-Agent header,
 * reading, writing and expiring cookies through the inherited encode and decode, rebuilding
 * request URIs and queries across forwards, finding a servlet's URL mappings, picking charsets,
 * tracing the client address through proxy headers, and sending downloads, redirects and XML. Most
 * methods act only on the request or response passed in. Two pieces of static state are shared by
 * all callers: the set of extra exception class names that addSocektException fills and
 * isSocketException reads, and the parsed WEB-INF/web.xml, which getWebInfDocument loads on first
 * use and the mapping lookups reuse.
 */
package net.galnenia.commons.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Final with a private constructor, so it only holds static methods; the unqualified encode,
 * decode, isIntranetIp and query-string parsers it calls come from WebUtils0.
 */
public final class WebUtils extends WebUtils0 {

    private WebUtils() {
    }

    /**
     * Returns a short browser tag, or null when the header is absent or no known token appears.
     * Tokens are tried in a fixed order and the first match wins, so an agent naming both Edge and
     * Chrome gives Edge, and one naming Chrome and Safari gives Chrome.
     */
    public static String getNavigator(final HttpServletRequest request) {
        final String agent = request.getHeader("user-agent");
        if (agent == null) {
            return null;
        }

        int index;
        String result;
        // Skips "MSIE " and keeps the text up to the next semicolon, e.g. "MSIE 9.0; Windows"
        // gives "IE9.0".
        if ((index = agent.indexOf("MSIE")) >= 0) {
            String index2 = agent.substring(index + 5, agent.indexOf(';', index + 5));
            result = "IE" + index2;
        } else if ((index = agent.indexOf("Edge")) >= 0) {
            String index2 = agent.substring(index + 5);
            index = index2.indexOf('.');
            if (index > 0) {
                index2 = index2.substring(0, index);
            }
            result = "Edge" + index2;
        } else if ((index = agent.indexOf("Firefox")) >= 0) {
            String index2 = agent.substring(index + 8);
            result = "FF" + index2;
        } else if ((index = agent.indexOf("Opera")) >= 0) {
            String index2 = agent.substring(index + 6, agent.indexOf(' ', index + 6));
            result = "Opera" + index2;
        } else if ((index = agent.indexOf("Chrome")) >= 0) {
            String index2 = agent.substring(index + 7);
            index = index2.indexOf('.');
            if (index > 0) {
                index2 = index2.substring(0, index);
            }
            result = "Chrome" + index2;
        } else if ((index = agent.indexOf("Safari")) >= 0) {
            // Takes the text between "Version/" and the character before "Safari", e.g.
            // "Version/17.1 Safari/605" gives "Safari17.1", with the separating space left out.
            String index2 = agent.substring(agent.indexOf("Version/") + 8, index - 1);
            result = "Safari" + index2;
        } else if (agent.contains("Trident/")) {
            index = agent.indexOf("rv:") + 3;
            String index2 = agent.substring(index, index + 2);
            result = "IE" + index2;
        } else {
            result = null;
        }
        return result;

    }

    /**
     * Matches iphone or android case-insensitively and nothing else; a missing header counts as
     * not mobile.
     */
    public static boolean isMobile(final HttpServletRequest request) {
        String ua = request.getHeader("user-agent");
        if (ua != null) {
            ua = ua.toLowerCase();
            return ua.contains("iphone") || ua.contains("android");
        }
        return false;
    }

    /**
     * Returns an OS label, or null when the header is absent or nothing matches. Windows NT agents
     * get their version mapped to a release name. The other platforms are case-insensitive
     * substring tests tried in order, so "windows phone" has to be tested before the plain
     * "windows" test.
     */
    public static String getOS(final HttpServletRequest request) {
        final String agent = request.getHeader("user-agent");
        if (agent == null) {
            return null;
        }
        final String lowerAgent = agent.toLowerCase();
        int index;
        if ((index = agent.indexOf("Windows NT")) > 0) {

            // The NT version ends at the next semicolon or, failing that, at the closing
            // parenthesis; with neither, only the bare family name is returned.
            int index2 = agent.indexOf(';', index + 1);
            if (index2 < 0) {
                index2 = agent.indexOf(')', index + 1);
            }
            if (index2 < 0) {
                return "Windows";
            }
            // A field after the version, if it is followed by another semicolon, may carry the
            // architecture.
            int index3 = agent.indexOf(';', index2 + 1);
            String os = agent.substring(index, index2);
            // Versions not listed keep the raw text, e.g. "Windows NT 6.3" stays as it is.
            switch (os) {
                case "Windows NT 5.0":
                    os = "Windows 2000";
                    break;
                case "Windows NT 5.1":
                    os = "Windows xp";
                    break;
                case "Windows NT 5.2":
                    os = "Windows 2003";
                    break;
                case "Windows NT 6.0":
                    os = "Windows vista";
                    break;
                case "Windows NT 6.1":
                    os = "Windows 7";
                    break;
                case "Windows NT 6.2":
                    os = "Windows 8";
                    break;
                case "Windows NT 10.0":
                    os = "Windows 10";
                    break;

            }
            // The following field is appended only if its untrimmed text starts exactly with Win
            // or Wow, with Wow rewritten as Win, e.g. "Windows NT 6.1;Wow64;" gives "Windows
            // 7;Win64".
            if (index3 > 0) {
                String agent2 = agent.substring(index2 + 1, index3);
                if (agent2.startsWith("Win") || agent2.startsWith("Wow")) {
                    os += ";" + agent2.replace("Wow", "Win");
                }
            }
            return os;
        } else if (lowerAgent.contains("windows phone")) {
            return "Windows Phone";
        } else if (lowerAgent.contains("windows")) {
            return "Windows";
        } else if (lowerAgent.contains("ipad")) {
            return "iPad";
        } else if (lowerAgent.contains("iphone")) {
            return "iPhone";
        } else if ((index = lowerAgent.indexOf("android")) > 0) {
            int index2 = agent.indexOf(';', index + 1);
            if (index2 < 0) {
                return "Android";
            }
            return agent.substring(index, index2);
        } else if (lowerAgent.contains("linux")) {
            return "Liunx";
        } else {
            return null;
        }
    }

    /**
     * Returns the decoded value of the first cookie whose name matches exactly, or null if none
     * does or there are no cookies. If the container fails to parse the Cookie header, the raw
     * header is logged and null is returned.
     */
    public static String getCookie(final HttpServletRequest request, final String name) {
        Cookie[] cookies;
        try {
            cookies = request.getCookies();
        } catch (Exception ex) {
            SystemConfig.error("error cookies:" + request.getHeader("Cookie"));
            return null;
        }
        if (cookies != null) {
            for (final Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return decode(cookie.getValue());
                }
            }
        }
        return null;
    }

    /**
     * Shortcut that always marks the cookie HttpOnly.
     */
    public static void setCookie(final HttpServletResponse response, final HttpServletRequest request, final String name, String value) {
        setCookie(response, request, name, value, true);
    }

    /**
     * Sends a session cookie with no max age, scoped to the context path plus a slash, so a root
     * context gives "/". The value is encoded so that getCookie's decode restores it.
     * NoSuchMethodError is swallowed so the call still works against a Servlet API without these
     * setters.
     */
    public static void setCookie(final HttpServletResponse response, final HttpServletRequest request, final String name, String value, final boolean httpOnly) {
        value = encode(value);
        final Cookie cookie = new Cookie(name, value);

        cookie.setPath(request.getContextPath() + "/");
        if (httpOnly) {
            try {
                cookie.setHttpOnly(true);
            } catch (NoSuchMethodError ex) {

            }
        }
        try {
            cookie.setSecure(false);
        } catch (NoSuchMethodError ex) {

        }

        response.addCookie(cookie);
    }

    /**
     * Shortcut that always marks the cookie HttpOnly.
     */
    public static void setCookie(final HttpServletResponse response, final HttpServletRequest request, final String name, final String value,
            final int expiry) {
        setCookie(response, request, name, value, expiry, true);
    }

    /**
     * Like the session form, but setMaxAge(expiry) applies: positive is a lifetime in seconds,
     * zero deletes, and negative keeps a session cookie. This form does not call setSecure.
     */
    public static void setCookie(final HttpServletResponse response, final HttpServletRequest request, final String name, String value,
            final int expiry, final boolean httpOnly) {
        value = encode(value);
        final Cookie cookie = new Cookie(name, value);
        cookie.setMaxAge(expiry);
        cookie.setPath(request.getContextPath() + "/");
        if (httpOnly) {
            try {
                cookie.setHttpOnly(true);
            } catch (NoSuchMethodError ex) {

            }
        }
        response.addCookie(cookie);
    }

    /**
     * Expires a cookie by sending an empty value with max age zero. It uses the same
     * context-path-plus-slash path as setCookie, because a browser only replaces a cookie whose
     * path matches.
     */
    public static void removeCookie(final HttpServletResponse response, final HttpServletRequest request, final String name) {
        final Cookie cookie = new Cookie(name, "");
        cookie.setMaxAge(0);
        cookie.setPath(request.getContextPath() + "/");
        response.addCookie(cookie);
    }

    /**
     * Unwraps one level only: a JspException or ServletException that has a root cause is replaced
     * by that cause; anything else, or one without a cause, is returned unchanged.
     */
    public static Throwable getRealException(Throwable ex) {
        if (ex instanceof JspException) {
            final Throwable t = ((JspException) ex).getRootCause();
            if (t != null) {
                ex = t;
            }
        } else if (ex instanceof ServletException) {
            final Throwable t = ((ServletException) ex).getRootCause();
            if (t != null) {
                ex = t;
            }
        }
        return ex;
    }

    public static void setNoCache(final HttpServletResponse response) {
        response.setDateHeader("Expires", 0);
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.setHeader("Pragma", "no-cache");
    }

    /**
     * Returns the path relative to the context, decoded, e.g. context "/app" and URI
     * "/app/user/a%20b" give "/user/a b". The prefix is cut only when a slash follows it, so
     * "/application" under "/app" stays whole. If decoding fails, the undecoded path is kept.
     */
    public static String getRequestURI(final HttpServletRequest request) {
        String m = request.getRequestURI();
        final String context = request.getContextPath();
        if (!StringUtils.isEmpty(context)) {
            if (m.startsWith(context + "/")) {
                m = m.substring(context.length());
            }
        }
        try {
            m = decode(m);
        } catch (Exception ex) {

        }
        return m;
    }

    /**
     * Exception class names, filled by addSocektException, that isSocketException also treats as
     * client disconnects.
     */
    private static final Set<String> SOCKETEXCEPTIONS = new HashSet<>();

    /**
     * Judges by heuristics whether a failure means the client went away. It returns true for a
     * ClosedChannelException at the top or one cause down, or a class name containing ClientAbort
     * or, ignoring case, eof. It also returns true for a message (or toString when there is no
     * message) holding one of several fixed disconnect phrases, or a registered class name. The
     * set lookup uses the exact class name, so a subclass of a registered class does not match.
     */
    public static boolean isSocketException(final Throwable ex) {
        if (ex instanceof ClosedChannelException || ex.getCause() instanceof ClosedChannelException) {
            return true;
        }
        final String className = ex.getClass().getName();
        if (className.contains("ClientAbort")) {
            return true;
        }
        if (className.toLowerCase().contains("eof")) {
            return true;
        }
        String message = ex.getMessage();
        if (message == null) {
            message = ex.toString();
        }
        return (message != null && (message.contains("reset by peer") || message.contains("java.net.SocketException") || message.contains("Connection closed") || message.contains("断开的管道"))) || SOCKETEXCEPTIONS.contains(className);
    }

    /**
     * Stores the fully qualified name; registering the same class twice has no further effect
     * because the store is a set.
     */
    public static void addSocektException(final Class<? extends Exception> ex) {
        SOCKETEXCEPTIONS.add(ex.getName());
    }

    /**
     * Scans the servlet-mapping entries of the cached web.xml for this servlet's name and returns
     * the url-pattern of the first match, or null; mappings not declared in web.xml are not seen.
     */
    public static String getServletPath(final ServletConfig servletConfig) throws Exception {
        final String servletName = servletConfig.getServletName();
        final NodeList nodeList = XmlUtils.getChildElements(getWebInfDocument(servletConfig.getServletContext()).getDocumentElement(), "servlet-mapping");
        for (int i = 0, n = nodeList.getLength(); i < n; i++) {
            final Element element = (Element) nodeList.item(i);
            if (servletName.equals(XmlUtils.getElementValue(element, "servlet-name"))) {
                return XmlUtils.getElementValue(element, "url-pattern");
            }
        }
        return null;
    }

    /**
     * Returns the extension of this servlet's first "*.ext" mapping, e.g. "*.do" gives "do", or
     * null. The container's ServletRegistration is asked first. Any Throwable there is ignored,
     * and the web.xml entries are scanned as well.
     */
    public static String getServeltURIPostfix(final ServletConfig servletConfig) throws Exception {
        final String servletName = servletConfig.getServletName();
        try {
            final ServletRegistration registration = servletConfig.getServletContext().getServletRegistration(servletName);
            if (registration != null) {
                final Collection<String> mappings = registration.getMappings();
                if (mappings != null) {
                    for (String s : mappings) {
                        if (s.startsWith("*.")) {
                            return s.substring(2);
                        }
                    }
                }
            }
        } catch (Throwable ex) {

        }
        // This fallback also runs when a registration exists but none of its patterns is an
        // extension mapping.
        final NodeList nodeList = XmlUtils.getChildElements(getWebInfDocument(servletConfig.getServletContext()).getDocumentElement(), "servlet-mapping");
        for (int i = 0, n = nodeList.getLength(); i < n; i++) {
            final Element element = (Element) nodeList.item(i);
            if (servletName.equals(XmlUtils.getElementValue(element, "servlet-name"))) {
                final String s = XmlUtils.getElementValue(element, "url-pattern");
                if (s.startsWith("*.")) {
                    return s.substring(2);
                }
            }
        }
        return null;
    }

    public static String getServeltURIPrefix(final ServletConfig servletConfig) throws Exception {
        final String servletName = servletConfig.getServletName();
        try {
            final ServletRegistration registration = servletConfig.getServletContext().getServletRegistration(servletName);
            if (registration != null) {
                final Collection<String> mappings = registration.getMappings();
                if (mappings != null) {
                    for (String s : mappings) {
                        if (s.endsWith("/*")) {
                            return s.substring(0, s.length() - 2);
                        }
                    }
                }
            }
        } catch (Throwable ex) {

        }
        final NodeList nodeList = XmlUtils.getChildElements(getWebInfDocument(servletConfig.getServletContext()).getDocumentElement(), "servlet-mapping");
        for (int i = 0, n = nodeList.getLength(); i < n; i++) {
            final Element element = (Element) nodeList.item(i);
            if (servletName.equals(XmlUtils.getElementValue(element, "servlet-name"))) {
                final String s = XmlUtils.getElementValue(element, "url-pattern");
                if (s.endsWith("/*")) {
                    return s.substring(0, s.length() - 2);
                }
            }
        }
        return null;
    }

    /**
     * The parsed web.xml shared by every mapping lookup; it is only assigned inside the
     * synchronized getWebInfDocument.
     */
    private static Document document;

    /**
     * Parses web.xml from the real path of the first context passed in and returns that same
     * document on every later call, whatever context is given. It is synchronized, so concurrent
     * first calls parse only once. A failed parse leaves the field null, so the next call tries
     * again.
     */
    public synchronized static Document getWebInfDocument(final ServletContext servletContext) throws Exception {
        if (document == null) {
            document = XmlUtils.createDocument(servletContext.getRealPath("/WEB-INF/web.xml"));
        }
        return document;
    }

    /**
     * Reads the chain the container stores under the standard TLS client-certificate attribute and
     * returns its first entry, the client's own certificate, or null when no chain was presented.
     */
    public static X509Certificate getClientCertificate(final HttpServletRequest request) {
        final X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (certs != null && certs.length > 0) {
            return certs[0];
        } else {
            return null;
        }
    }

    /**
     * Parses the header with the shared GMT format; an absent header and an unparseable one both
     * give null.
     */
    public static Date getIfModifiedSince(final HttpServletRequest request) {
        final String s = request.getHeader("If-Modified-Since");
        if (s != null) {
            try {
                return DateUtils.getGMTFormat().parse(s);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Writes the date with the same GMT format that getIfModifiedSince parses, so a value the
     * client echoes back parses again.
     */
    public static void setLastModified(final HttpServletResponse response, final Date date) {
        response.setHeader("Last-Modified", DateUtils.getGMTFormat().format(date));
    }

    public static String getReferer0(final HttpServletRequest request) {
        return request.getHeader("Referer");
    }

    public static String getReferer(final HttpServletRequest request) {
        final String s = getReferer0(request);
        if (!StringUtils.isEmpty(s)) {
            final String host = request.getHeader("Host");
            String p = s;
            int index = p.indexOf("://");
            if (index > 0) {
                p = p.substring(index + 3);
            }
            index = p.indexOf('/');
            String h;
            if (index > 0) {
                h = p.substring(0, index);
                p = p.substring(index);
            } else {
                h = p;
                p = "/";
            }
            if (h.equals(host)) {
                return p;
            }
        }
        return s;
    }

    /**
     * True when there is no Referer or its host equals the server name of the request; ports are
     * not compared. A different host is logged and gives false, as does a Referer that is not a
     * valid URL.
     */
    public static boolean isSelfReferer(final HttpServletRequest request) {
        final String referer = getReferer0(request);
        if (!StringUtils.isEmpty(referer)) {
            try {
                final URL url = new URL(referer);
                final String h1 = url.getHost();
                final String h2 = request.getServerName();
                if (h1.equals(h2)) {
                    return true;
                }
                SystemConfig.info("server:" + h2 + ",referer:" + referer);
                return false;
            } catch (MalformedURLException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * After a RequestDispatcher forward, the container keeps the client's URI in this standard
     * attribute; without a forward it is absent and the current URI is used.
     */
    public static String getOriginalRequestURI(final HttpServletRequest request) {
        final String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
        return uri == null ? request.getRequestURI() : uri;
    }

    /**
     * The forward URI attribute, not the query attribute, decides whether a forward happened,
     * because the query attribute is also null when the original request had no query.
     */
    public static String getOriginalQueryString(final HttpServletRequest request) {
        final String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
        return uri == null ? request.getQueryString() : (String) request.getAttribute("javax.servlet.forward.query_string");
    }

    /**
     * Adds "?" and the query only when the query is non-empty.
     */
    public static String getOriginalRequestURL(final HttpServletRequest request) {
        String s = getOriginalRequestURI(request);
        final String query = getOriginalQueryString(request);
        if (!StringUtils.isEmpty(query)) {
            s += "?" + query;
        }
        return s;
    }

    /**
     * Builds the current URL with the given query first. Incoming parameters are appended after it
     * unless the given query already names them or they are the $time$ marker. E.g. "page=2" with
     * incoming "page=1&sort=name&$time$=9" gives "...?page=2&sort=name". A blank query keeps the
     * incoming query unchanged.
     */
    public static String getRequestUrl(final HttpServletRequest request, String query) {
        String s = getOriginalRequestURI(request);
        final String rq = request.getQueryString();
        if (StringUtils.isBlank(query)) {
            if (!StringUtils.isBlank(rq)) {
                s += "?" + rq;
            }
        } else {
            if (!StringUtils.isBlank(rq)) {
                final Set<String> names = queryStringToParameterNames(query);
                final StringBuilder builder = new StringBuilder(query);
                for (KeyValue<String> kv : queryStringToParameterList(rq)) {
                    if (!("$time$".equals(kv.getKey()) || names.contains(kv.getKey()))) {
                        builder.append("&").append(kv.getKey()).append("=").append(kv.getValue());
                    }
                }
                query = builder.toString();
            }
            s += "?" + query;
        }
        return s;
    }

    public static String getCharset(final String contentType) {
        return ContentType.getCharsetFromContentType(contentType);
    }

    /**
     * Falls back in order: the charset parameter of the given content type, then the request's
     * character encoding, then UTF-8 when both are empty.
     */
    public static String getCharset(final HttpServletRequest request, final String cs) {
        String charset = getCharset(cs);

        if (StringUtils.isEmpty(charset)) {
            charset = request.getCharacterEncoding();
        }

        if (StringUtils.isEmpty(charset)) {
            charset = "UTF-8";
        }

        return charset;
    }

    public static String getCharset(final HttpServletRequest request) {
        return getCharset(request, request.getContentType());
    }

    public static String getAcceptEncoding(final HttpServletRequest request) {
        return request.getHeader("Accept-Encoding");
    }

    /**
     * Splits on commas and matches an entry that equals gzip, ignoring case and surrounding
     * spaces; an entry carrying parameters, such as a q value, does not match.
     */
    public static boolean isGZipSupported(final String acceptEncoding) {
        if (acceptEncoding != null) {
            final String[] s = acceptEncoding.split(",");
            for (String ss : s) {
                if (ss.trim().equalsIgnoreCase("gzip")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isGZipSupported(final HttpServletRequest request) {
        return isGZipSupported(getAcceptEncoding(request));
    }

    public static String getServer(final HttpServletRequest request) {
        final String protocol = request.getScheme();
        return protocol + "://" + request.getHeader("Host");
    }

    /**
     * Rebuilds a form-urlencoded body from the request's parameter map rather than from its input
     * stream; other content types give null.
     */
    public static byte[] getRequestContentWithUrlEncoded(final HttpServletRequest request) {
        final String contentType = request.getContentType();
        if (Mime.isUrlEncoded(contentType)) {
            String charset = getCharset(contentType);
            // With no charset in the content type, a request whose class name contains
            // ".catalina." is re-encoded as ISO-8859-1.
            if (charset == null) {
                if (request.getClass().getName().toLowerCase().contains(".catalina.")) {
                    charset = "ISO-8859-1";
                } else {
                    // Other containers get UTF-8 set on the request before getParameterMap is read
                    // below; this only takes effect if parameters have not been parsed yet.
                    charset = "UTF-8";
                    try {
                        request.setCharacterEncoding(charset);
                    } catch (IOException ex) {
                        ExceptionUtils.wrapException(ex);
                    }
                }
            }
            // The parameter map merges query and body values, with query values first for a shared
            // name. Counting each name's query values lets the loop skip them, e.g. query "a=1"
            // and body "a=2&b=3" give map a=[1,2], b=[3] and output "a=2&b=3".
            Map<String, String[]> querys = null;
            final String query = request.getQueryString();
            if (query != null) {
                querys = queryStringToParameterMap(query);
            }
            final ByteArrayOutputStream bas = new ByteArrayOutputStream();
            final Map<String, String[]> param = request.getParameterMap();
            boolean first = true;
            for (Map.Entry<String, String[]> entry : param.entrySet()) {
                final String name = entry.getKey();
                final String[] values = entry.getValue();
                int p = 0;
                if (querys != null) {
                    final String[] values2 = querys.get(name);
                    if (values2 != null) {
                        p = values2.length;
                    }
                }
                for (int i = p; i < values.length; i++) {
                    if (first) {
                        first = false;
                    } else {
                        bas.write('&');
                    }
                    try {
                        // URLEncoder output is plain ASCII, so getBytes with the default charset
                        // yields the same bytes.
                        bas.write(URLEncoder.encode(name, charset).getBytes());
                        bas.write('=');
                        bas.write(URLEncoder.encode(values[i], charset).getBytes());
                    } catch (IOException ex) {
                        ExceptionUtils.wrapException(ex);
                    }
                }
            }
            return bas.toByteArray();
        }
        return null;
    }

    /**
     * Each overload builds a fresh WebFileDownload, binds it to this request and response with
     * init, then streams the source.
     */
    public static void download(final InputFile file, final HttpServletResponse response, final HttpServletRequest request) throws Exception {
        final WebFileDownload download = new WebFileDownload();
        download.init(request, response);
        download.download(file);
    }

    public static void download(final File file, HttpServletResponse response, HttpServletRequest request) throws Exception {
        final WebFileDownload download = new WebFileDownload();
        download.init(request, response);
        download.download(file);
    }

    /**
     * For an Inputable or a raw stream, the file name is set on the download before init and
     * download run.
     */
    public static void download(final Inputable inputable, final String fileName, final HttpServletResponse response, final HttpServletRequest request) throws Exception {
        final WebFileDownload download = new WebFileDownload();
        download.setFileName(fileName);
        download.init(request, response);
        download.download(inputable);
    }

    public static void download(final InputStream in, final String fileName, final HttpServletResponse response, final HttpServletRequest request) throws Exception {
        final WebFileDownload download = new WebFileDownload();
        download.setFileName(fileName);
        download.init(request, response);
        download.download(in);
    }

    /**
     * Extracts the quoted filename="..." value and decodes it, or returns null when no quoted
     * value is found. When StringUtils.isMessy flags the text, it is rebuilt in the charset that
     * IOUtils.testCharset guesses. UTF-8 is used when no charset is guessed or the guessed one is
     * unsupported.
     */
    public static String getFileNameFromContentDisposition(final String contentDisposition) {
        if (contentDisposition != null) {
            final String kw = "filename=\"";
            final int index = contentDisposition.indexOf(kw);
            if (index >= 0) {
                final int index1 = index + kw.length();
                final int index2 = contentDisposition.indexOf("\"", index1);
                if (index1 > 0 && index2 > 0) {
                    final String fileName = contentDisposition.substring(index1, index2);
                    if (StringUtils.isMessy(fileName)) {
                        // ISO-8859-1 maps each char 0-255 to the byte of the same value, so the
                        // raw header bytes are recovered exactly.
                        final byte[] bytes = fileName.getBytes(StandardCharsets.ISO_8859_1);
                        String charset = IOUtils.testCharset(bytes);
                        if (StringUtils.isEmpty(charset)) {
                            charset = "UTF-8";
                        }
                        try {
                            final String newfile = new String(bytes, charset);
                            return decode(newfile);
                        } catch (UnsupportedEncodingException ex) {
                            final String newfile = new String(bytes, StandardCharsets.UTF_8);
                            return decode(newfile);
                        }
                    } else {
                        return decode(fileName);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Proxy headers tried in this order; the first non-empty one wins and the rest are not read.
     */
    private static String[] X_FORWARD_FOR_HEADERS = new String[]{"X-Forwarded-For", "X-Real-IP", "X-ClientIP"};

    public static String getXForwardedFor0(final HttpServletRequest request) {
        for (final String h : X_FORWARD_FOR_HEADERS) {
            final String xf = request.getHeader(h);
            if (!StringUtils.isEmpty(xf)) {
                return xf;
            }
        }
        return null;
    }

    /**
     * Returns the forwarded value only when the direct peer is an intranet or loopback address;
     * otherwise it returns null.
     */
    public static String getXForwardedFor(final HttpServletRequest request) {
        String xf = getXForwardedFor0(request);
        if (StringUtils.isEmpty(xf)) {
            return null;
        }

        String addr = request.getRemoteAddr();
        // a client that is neither on the intranet nor this machine came in directly, so the
        // header is its own word and names nobody
        if (!isIntranetIp(addr) && !addr.startsWith("127.") && !"0:0:0:0:0:0:0:1".equals(addr)) {
            return null;
        }
        final String[] s = xf.split(",");
        if (s.length > 1) {
            for (int i = s.length - 1; i >= 0; i--) {
                if (i == 0) {
                    return s[0];
                }
                if (!isIntranetIp(s[i])) {
                    if (i == s.length - 1) {
                        return xf;
                    }
                    final StringBuilder xf2 = new StringBuilder(s[0]);
                    for (int v = 1; v <= i; v++) {
                        xf2.append(",").append(s[v]);
                    }
                    return xf2.toString();
                }
            }
        }
        return xf;
    }

    /**
     * Can return a comma-separated chain rather than one address, because the accepted forwarded
     * text is passed through as is; the socket peer is used only when no forwarded value is
     * accepted.
     */
    public static String getRemoteAddr(final HttpServletRequest request) {
        final String xf = getXForwardedFor(request);
        if (!StringUtils.isEmpty(xf)) {
            return xf;
        }
        return request.getRemoteAddr();
    }

    /**
     * Sends a 302 by hand, so Location carries the URL exactly as given, without the
     * relative-to-absolute conversion that HttpServletResponse.sendRedirect performs. resetBuffer
     * drops any buffered body but throws if the response is already committed, and flushBuffer
     * commits it.
     */
    public static void sendRedirect(final String url, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        response.resetBuffer();
        response.setStatus(302);
        response.addHeader("Location", url);
        response.flushBuffer();
    }

    /**
     * Serializes the document in the given charset before writing, so Content-Length is set from
     * the exact byte count; the content type defaults to application/xml. A failure while writing
     * is logged rather than thrown, and the stream is closed in every case.
     */
    public static void sendXml(final Document xml, final String charset, String contentType, final HttpServletResponse response) throws IOException {
        if (StringUtils.isEmpty(contentType)) {
            contentType = "application/xml";
        }
        final OutputStream out = response.getOutputStream();
        try {
            response.setContentType(Mime.getContentType(contentType, charset));
            final byte[] bs = XmlUtils.saveDocument(xml, charset);
            response.setContentLength(bs.length);
            out.write(bs);
            out.flush();
        } catch (Exception ex) {
            ExceptionUtils.logException(ex);
        } finally {
            IOUtils.close(out);
        }
    }

}
