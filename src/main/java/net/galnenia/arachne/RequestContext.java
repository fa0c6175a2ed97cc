/*
 * Holds the state of one HTTP request and drives its dispatch to a page object. createContext
 * binds a new instance to the current thread through HttpRequestLocal, and getContext reads it
 * back. process(String) splits a URI such as "/x/Foo!a!b!save" into a page class, a property path
 * and a method name, then process(PageClass, ...) runs checkCsrf and process0. process0 runs init
 * to pick a RequestParser, fills the form, walks the property path, binds the method parameters,
 * runs the interceptor hooks around the reflective call and stores the marked properties, and
 * processResult renders the outcome by ResultType. Fields such as request, form, obj, pageClass,
 * method and status are shared by these steps, and the finally block ends by removing the thread
 * binding.
 */
package net.galnenia.arachne;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.galnenia.arachne.comet.DefaultCometContext;
import net.galnenia.arachne.components.PageComponent;
import net.galnenia.arachne.encrypt.PageEncrypt;
import net.galnenia.arachne.fileupload.FileConverter;
import net.galnenia.arachne.fileupload.FileLoader;
import net.galnenia.arachne.request.DefaultRequestParser;
import net.galnenia.arachne.result.JsonResultSerializer;
import net.galnenia.arachne.result.ResultSerializer;
import net.galnenia.arachne.urltransform.UrlTransformer;
import net.galnenia.commons.security.SecurityUtils;
import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.MessageException;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.ThreadContext;
import net.galnenia.commons.util.ValueContext;
import net.galnenia.commons.util.io.Accept;
import net.galnenia.commons.util.io.HttpRequestContext;
import net.galnenia.commons.util.io.HttpRequestLocal;
import net.galnenia.commons.util.io.InvokeHttpRequestContext;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.commons.util.json.JsonParser;
import net.galnenia.commons.util.language.Language;

public class RequestContext extends ValueContext implements InvokeHttpRequestContext {
    /**
     * A pattern built by StringUtils.pattern from '!'; process(String) uses it with replaceAll to
     * turn the '!' separators of a property path into dots.
     */
    private String URISEPARATOR = StringUtils.pattern(Character.toString('!'));
    /**
     * The request the container passed in; forward() dispatches on this one, not on any wrapper
     * that the parser installs.
     */
    private HttpServletRequest originalRequest;
    /**
     * Starts as the container's request, but init replaces it when RequestParser.init returns a
     * wrapper, so parameter reads after init go through the parser.
     */
    private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * -1 means no status has been set yet; setStatus and sendError act only while it is negative,
     * so the first code wins.
     */
    private int status = -1;
    private Object form;
    /**
     * The object the page method is invoked on: it starts as the form and moves down the property
     * path in process0.
     */
    private Object obj;
    private Object[] parameters;
    /**
     * Class info of obj while the property path is walked; formClass stays on the root form class.
     */
    private PageClass pageClass;
    private PageClass formClass;
    private FileLoader fileLoader;
    private PageMethod method;
    private String properties;
    private boolean processed;
    private HtmlPage htmlPage;
    private ServletConfig servletConfig;
    private String root;
    private String contextPath;
    private List<PageInterceptor> interceptors;
    private boolean sended;
    private CometContext cometContext;
    private Map objectMap;
    private BeanUtils.ExpressionValueConverter converter;
    private ForwardContext forwardContext;
    private RequestParser requestParser;
    /**
     * inited guards init against a second run; csrfChecked makes checkCsrf evaluate the token once
     * per context.
     */
    private boolean inited, csrfChecked;
    private Inputable requestBody;
    private PageExceptionHandler exceptionHandler;

    /**
     * The root-based constructor; getRoot and getRealPath fall back to root only when
     * servletConfig is null.
     */
    private RequestContext(HttpServletRequest request, HttpServletResponse response, String root) {
        this.request = request;
        this.originalRequest = request;
        this.response = response;
        this.root = root;
    }

    private RequestContext(HttpServletRequest request, HttpServletResponse response, ServletConfig servletConfig) {
        this.request = request;
        this.originalRequest = request;
        this.response = response;
        this.servletConfig = servletConfig;
    }

    /**
     * Refuses to create a second RequestContext on a thread that already holds one, but replaces
     * any other kind of HttpRequestContext bound to the thread.
     */
    public static RequestContext createContext(HttpServletRequest request, HttpServletResponse response, String root) {
        if (HttpRequestLocal.get() instanceof RequestContext)
            throw new PageRuntimeException("context is already created");
        RequestContext context = new RequestContext(request, response, root);
        HttpRequestLocal.set(context);
        return context;
    }

    public static RequestContext createContext(HttpServletRequest request, HttpServletResponse response, ServletConfig servletConfig) {
        if (HttpRequestLocal.get() instanceof RequestContext)
            throw new PageRuntimeException("context is already created");
        RequestContext context = new RequestContext(request, response, servletConfig);
        HttpRequestLocal.set(context);
        return context;
    }

    /**
     * Returns null when the thread holds no context or holds a context that is not a
     * RequestContext.
     */
    public static RequestContext getContext() {
        HttpRequestContext context = HttpRequestLocal.get();
        if (context instanceof RequestContext)
            return (RequestContext) context;
        else
            return null;
    }

    /**
     * Same lookup as getContext(), but on another thread's binding.
     */
    public static RequestContext getContext(Thread thread) {
        HttpRequestContext context = HttpRequestLocal.get(thread);
        if (context instanceof RequestContext)
            return (RequestContext) context;
        else
            return null;
    }

    /**
     * Releases uploaded files, ignoring any failure so the rest of the cleanup still runs, marks
     * the request's progress as finished, and then drops the thread-bound context, thread values
     * and language.
     */
    private void clear() {
        if (fileLoader != null) {
            try {
                fileLoader.clear();
            } catch (Throwable ex) {
            }
        }
        clearProgress();
        ThreadContext.clear();
        HttpRequestLocal.remove();
        Language.clearLanguage();
    }

    /**
     * The form is built by PageConfig.getBean; formClass is set only on the first call, so a later
     * call with another class changes form but keeps the earlier class info.
     */
    public <T> T createForm(Class<T> c) throws Exception {
        T form = PageConfig.getBean(c);
        this.form = form;
        if (formClass == null)
            formClass = PageClass.getClassInfo(c);
        return form;
    }

    public Object getForm() {
        return form;
    }

    public RequestParser getRequestParser() {
        return requestParser;
    }

    /**
     * Runs once per context: it checks the encryption headers, picks the RequestParser, lets it
     * wrap the request, sets the thread language and builds the converter that turns parameter
     * values into typed values.
     */
    public void init() throws Exception {
        if (inited)
            throw new PageException("request have been initialized");
        inited = true;
        List<String> encryptedList;
        // The "encrypteds" header is a comma-separated list of parameter names whose values are
        // encrypted; the converter decrypts those names.
        String encrypteds = request.getHeader("encrypteds");
        if (!StringUtils.isEmpty(encrypteds))
            encryptedList = Arrays.asList(encrypteds.split(","));
        else encryptedList = null;
        if (encryptedList != null) {
            String encryptModulus = request.getHeader("encrypt-modulus");
            // When encrypted parameters are announced, the client must send the modulus that
            // PageEncrypt currently uses; a missing or different value fails with a message
            // exception.
            if (encryptModulus == null ||
                    !encryptModulus.equals(PageEncrypt.getModulusString()))
                throw new MessageException("cyan.arachne.encryptError");
        }
        contextPath = request.getContextPath();
        PageConfig.setContextPath(contextPath);
        String contentType = request.getContentType();
        String contentType0 = null;
        // The method's declared content type is used only for a non-empty body: it replaces a
        // missing request content type, or otherwise becomes a second choice.
        if (method != null && request.getContentLength() > 0) {
            if (StringUtils.isEmpty(contentType))
                contentType = method.getContentType();
            else contentType0 = method.getContentType();
        }
        requestParser = PageConfig.getRequestParser(request, contentType);
        // Example: a body sent as "text/plain" with no parser for it, to a method that declares
        // "application/json", misses on the first lookup; the second lookup finds the JSON parser
        // and contentType becomes the JSON type. If neither type has a parser,
        // DefaultRequestParser is used.
        if (requestParser == null) {
            if (!StringUtils.isEmpty(contentType0)) {
                requestParser = PageConfig.getRequestParser(request, contentType0);
                if (requestParser != null)
                    contentType = contentType0;
            }
            if (requestParser == null)
                requestParser = DefaultRequestParser.INSTANCE;
        }
        HttpServletRequest request = requestParser.init(this.request, contentType, this);
        if (request != null)
            this.request = request;
        // The language is only chosen from the request when the thread has none yet.
        if (Language.getCurrentLanguage() == null)
            Language.setLanguage(PageConfig.getFitLanguage(this.request));
        // Conversion order for a parameter named s: files uploaded under that name come first,
        // then a single string value read as JSON, then the default conversion of the parent
        // class.
        converter = new BeanUtils.DefaultExpressionValueConverter() {
            public Object convertValue(Type gType, Object oldValue, Object value, Deque<Type> typeStack, String s)
                    throws Exception {
                Class type = BeanUtils.toClass(gType);
                if (fileLoader != null) {
                    InputFile[] files = fileLoader.getFiles(s);
                    if (files != null) {
                        // A single-file or Object target takes the first file, or null for an
                        // empty file array.
                        if (type == InputFile.class || type == Object.class)
                            return files.length > 0 ? files[0] : null;
                        else if (type == InputFile[].class)
                            return files;
                        else if (type.isArray() && type != byte[].class && type != char[].class) {
                            Class elementType = (Class) BeanUtils.getArrayElementType(type);
                            FileConverter converter = PageConfig.getFileConverter(elementType);
                            if (converter != null) {
                                int n = files.length;
                                Object result = Array.newInstance(elementType, n);
                                for (int i = 0; i < n; i++) {
                                    Array.set(result, i, converter.convert(files[i]));
                                }
                                return result;
                            }
                        } else if (Collection.class.isAssignableFrom(type)) {
                            // The top of typeStack is popped so the collection's element type can
                            // be resolved against the types beneath it, then pushed back so the
                            // caller sees the stack unchanged.
                            Type type0 = typeStack.pop();
                            Class elementType = BeanUtils.toClass(BeanUtils.getCollectionElementType(BeanUtils.getRealType(type0, typeStack)));
                            typeStack.push(type0);
                            if (elementType == InputFile.class) {
                                // Collection and List targets get the fixed-size Arrays.asList
                                // view; other collection types are built through CollectionUtils.
                                if (type == Collection.class || type == List.class)
                                    return Arrays.asList(files);
                                else if (type == Set.class)
                                    return CollectionUtils.asSet(files);
                                else return CollectionUtils.createCollection(type, Arrays.asList(files));
                            } else {
                                FileConverter converter = PageConfig.getFileConverter(elementType);
                                if (converter != null) {
                                    Collection result = CollectionUtils.createCollection(gType, files.length);
                                    for (InputFile file : files) {
                                        result.add(converter.convert(file));
                                    }
                                    return result;
                                }
                            }
                        } else {
                            // A scalar target with a registered FileConverter converts the first
                            // file, or null when no file was uploaded.
                            FileConverter converter = PageConfig.getFileConverter(type);
                            if (converter != null)
                                return converter.convert(files.length > 0 ? files[0] : null);
                        }
                    }
                }
                String json = null;
                if (value instanceof String)
                    json = (String) value;
                else if (value instanceof String[]) {
                    String[] ss = (String[]) value;
                    for (int i = 0; i < ss.length; i++) {
                        String s1 = ss[i];
                        if (s1.startsWith("=?") && s1.endsWith("?=")) {
                            s1 = s1.substring(2, s1.length() - 2);
                            ss[i] = WebUtils.decode(s1);
                        }
                        if (encryptedList != null && encryptedList.contains(s))
                            ss[i] = PageEncrypt.decrypt(s1);
                    }
                    // Only a single value is a JSON candidate; multi-valued parameters go to the
                    // default conversion.
                    if (ss.length == 1) {
                        json = ss[0];
                    }
                }
                if (json != null) {
                    boolean array = false;
                    Class baseType;
                    // Works out the element type for arrays and collections; byte[] and char[]
                    // count as scalar values, not arrays.
                    if (type.isArray() && type != char[].class && type != byte[].class) {
                        baseType = type.getComponentType();
                        array = true;
                    } else if (Collection.class.isAssignableFrom(type)) {
                        Type type0 = typeStack.pop();
                        baseType = BeanUtils.toClass(BeanUtils.getCollectionElementType(BeanUtils.getRealType(type0, typeStack)));
                        typeStack.push(type0);
                        array = true;
                    } else
                        baseType = type;
                    // Base, enum and byte or char array targets are never parsed as JSON. A single
                    // string sent to an array of such elements is split instead: "[1,2,3]" for
                    // int[] becomes {"1","2","3"}, while "" or "[]" becomes an empty array. String
                    // elements keep the single value unsplit.
                    if (DataConvert.isBaseType(baseType) || baseType == char[].class || baseType == byte[].class
                            || AdvancedEnum.class.isAssignableFrom(baseType)) {
                        json = null;
                        if (array && value instanceof String[]) {
                            String[] values = (String[]) value;
                            if (values.length == 1) {
                                String ss = values[0];
                                if (StringUtils.isEmpty(ss))
                                    value = new String[0];
                                else {
                                    if (!DataConvert.isString(baseType)) {
                                        if (ss.startsWith("[") && ss.endsWith("]"))
                                            ss = ss.substring(1, ss.length() - 1);
                                        if (StringUtils.isEmpty(ss))
                                            value = new String[0];
                                        else value = ss.split(",");
                                    }
                                }
                            }
                        }
                    }
                }
                if (json != null) {
                    json = json.trim();
                    // Blank text converts to null for any type that reaches JSON parsing.
                    if (json.isEmpty())
                        return null;
                    try {
                        JsonParser parser = new JsonParser(json);
                        parser.setConfig(PageConfig.getBeanSerializeConfig());
                        Object v = parser.parse(gType);
                        // An Object target that parses to a number gets the original text instead,
                        // so "12" stays the string "12".
                        if (type == Object.class && (v instanceof Number))
                            return json;
                        else return v;
                    } catch (Exception ex) {
                        // When parsing fails, an Object target receives the raw text; other types
                        // fall through to the default conversion below.
                        if (type != Object.class)
                            ;
                        else return json;
                    }
                }
                try {
                    // An unparsable number converts to null instead of failing; process0 later
                    // turns null into the default value of a primitive parameter.
                    return super.convertValue(gType, oldValue, value, typeStack, s);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
        };
    }

    /**
     * The first positive limit wins: method, then page class, then form class, then the global
     * setting. The method and page class are consulted only once pageClass is set.
     */
    public long getMaxFileSize() {
        long l = -1;
        if (pageClass != null) {
            if (method != null)
                l = method.getFileMaxSize();
            if (l <= 0)
                l = pageClass.getFileMaxSize();
        }
        if (l <= 0 && formClass != null)
            l = formClass.getFileMaxSize();
        if (l <= 0)
            l = PageConfig.getFileMaxSize();
        return l;
    }

    /**
     * Uses the same precedence as getMaxFileSize; null or auto at the end means the global
     * validate type.
     */
    public ValidateType getValidateType() {
        ValidateType validateType = null;
        if (pageClass != null) {
            if (method != null)
                validateType = method.getValidateType();
            if (validateType == null)
                validateType = pageClass.getValidateType();
        }
        if (validateType == null && formClass != null)
            validateType = formClass.getValidateType();
        if (validateType == null || validateType == ValidateType.auto)
            return PageConfig.getValidateType();
        else return validateType;
    }

    public String get(String name) {
        return request == null ? null : request.getParameter(name);
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletRequest getOriginalRequest() {
        return originalRequest;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    public HttpSession getSession() {
        return request.getSession();
    }

    public HttpSession getSession(boolean b) {
        return request.getSession(b);
    }

    /**
     * All values of the parameter are converted together by DataConvert.convertArray into the type
     * given by c.
     */
    public <T> T getParameterValues(String name, Class c) {
        return (T) DataConvert.convertArray(c, request.getParameterValues(name));
    }

    public <T> T getAttribute(String name) {
        return (T) request.getAttribute(name);
    }

    /**
     * Does not create a session; returns null when none exists.
     */
    public <T> T getSessionAttribute(String name) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (T) session.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    /**
     * Creates the HTTP session if needed, unlike getSessionAttribute.
     */
    public void setSessionAttribute(String name, Object value) {
        request.getSession().setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        request.removeAttribute(name);
    }

    public String getCookie(String name) {
        return WebUtils.getCookie(request, name);
    }

    public void setCookie(String name, String value, boolean httpOnly) {
        WebUtils.setCookie(response, request, name, value, httpOnly);
    }

    public void setCookie(String name, String value) {
        WebUtils.setCookie(response, request, name, value);
    }

    public void setCookie(String name, String value, int maxAge) {
        WebUtils.setCookie(response, request, name, value, maxAge);
    }

    public void setCookie(String name, String value, int maxAge, boolean httpOnly) {
        WebUtils.setCookie(response, request, name, value, maxAge, httpOnly);
    }

    public void removeCookie(String name) {
        WebUtils.removeCookie(response, request, name);
    }

    /**
     * b is the create flag handed to RequestSession.getSession.
     */
    public RequestSession getRequestSession(boolean b) {
        return RequestSession.getSession(request, response, b);
    }

    public RequestSession getRequestSession() {
        return RequestSession.getSession(request, response, true);
    }

    /**
     * Reads without creating a request session; null when there is none.
     */
    public <T> T getRequestSessionValue(String name) {
        RequestSession session = getRequestSession(false);
        if (session != null) {
            return (T) session.get(name);
        } else {
            return null;
        }
    }

    public void setRequestSessionValue(String name, Object value) {
        RequestSession session = getRequestSession(true);
        session.set(name, value);
    }

    /**
     * Does nothing when no request session exists.
     */
    public void removeRequestSessionValue(String name) {
        RequestSession session = getRequestSession(false);
        if (session != null)
            session.remove(name);
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * The servlet context's real path of "/" when a ServletConfig is present, otherwise the root
     * given at creation.
     */
    public String getRoot() {
        return servletConfig == null ? root : servletConfig.getServletContext().getRealPath("/");
    }

    /**
     * With a root of "/srv/app", "img/a.png" becomes "/srv/app/img/a.png"; with neither a config
     * nor a root, SystemConfig resolves the path.
     */
    public String getRealPath(String path) {
        if (servletConfig != null)
            return servletConfig.getServletContext().getRealPath(path);
        else if (root != null) {
            if (!path.startsWith("/"))
                path = "/" + path;
            return root + path;
        } else return SystemConfig.getInstance().getRealPath(path);
    }

    public X509Certificate getClientCertificate() {
        return WebUtils.getClientCertificate(request);
    }

    public FileLoader getFileLoader() {
        return fileLoader;
    }

    public void setFileLoader(FileLoader fileLoader) {
        this.fileLoader = fileLoader;
    }

    public BeanUtils.ExpressionValueConverter getConverter() {
        return converter;
    }

    /**
     * Reads the method resolved by process0, so it is only meaningful after that resolution.
     */
    public String getMethod() {
        return method.getName();
    }

    /**
     * The page object's own BeforeIntercept runs first, then the interceptors in list order; the
     * first non-null result becomes the response and process0 skips validation and the method
     * call.
     */
    public Object before() throws Exception {
        if (obj instanceof BeforeIntercept) {
            Object result = ((BeforeIntercept) obj).before();
            if (result != null)
                return result;
        }
        if (interceptors != null) {
            for (PageInterceptor interceptor : interceptors) {
                Object result = interceptor.before(this);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Hooks run in the same order as before(); the first non-null value replaces the method's
     * result in process0, and null keeps it.
     */
    public Object after(Object result) throws Exception {
        if (obj instanceof AfterIntercept) {
            Object result2 = ((AfterIntercept) obj).after(result);
            if (result2 != null)
                return result2;
        }
        if (interceptors != null) {
            for (PageInterceptor interceptor : interceptors) {
                Object result2 = interceptor.after(this, result);
                if (result2 != null)
                    return result2;
            }
        }
        return null;
    }

    /**
     * Called from the error path of process; interceptor failures are swallowed so the next
     * interceptor gets a chance, but an exception from the page object's own handler is not caught
     * here.
     */
    public Object catchHandle(Throwable ex) {
        if (obj instanceof CatchIntercept) {
            Object result = ((CatchIntercept) obj).catchHandle(ex);
            if (result != null)
                return result;
        }
        if (interceptors != null) {
            for (PageInterceptor interceptor : interceptors) {
                try {
                    Object result = interceptor.catchHandle(this, ex);
                    if (result != null)
                        return result;
                } catch (Throwable ex1) {
                }
            }
        }
        return null;
    }

    /**
     * Every hook runs and every failure is ignored, so cleanup in process continues whatever they
     * throw.
     */
    public void finallyHandle() {
        if (obj instanceof FinallyIntercept) {
            try {
                ((FinallyIntercept) obj).finallyHandle();
            } catch (Throwable ex) {
            }
        }
        if (interceptors != null) {
            for (PageInterceptor interceptor : interceptors) {
                try {
                    interceptor.finallyHandle(this);
                } catch (Throwable ex) {
                }
            }
        }
    }

    /**
     * The page object's ResultLog is not guarded, but each interceptor's failure is ignored.
     */
    public void logResult(Object result) {
        if (obj instanceof ResultLog) {
            ((ResultLog) obj).log(result);
        }
        if (interceptors != null) {
            for (PageInterceptor interceptor : interceptors) {
                try {
                    interceptor.logResult(this, result);
                } catch (Throwable ex) {
                }
            }
        }
    }

    /**
     * Resolves the target object and method, binds the parameters and invokes the method. A
     * failure from init or the form fill is held in ex and thrown only after the result type is
     * known, so the error path in process can still use htmlPage and method.
     */
    private Object process0(PageClass formClass, String properties, String methodName) throws Throwable {
        // Looks up the request session with creation disabled before any other step.
        RequestSession.getSession(request, response, false);
        // The given class starts as page class and form class alike, and the new form is the first
        // invocation target.
        pageClass = formClass;
        this.formClass = pageClass;
        createForm(this.formClass.getType());
        obj = form;
        Throwable ex = null;
        // typeStack records the generic types from the form down to the current object, for
        // resolving generic types during conversion.
        Deque<Type> typeStack = new LinkedList<>();
        typeStack.push(this.formClass.getType());
        StringBuilder s = null;
        Object model = null;
        // With a property path, init and the form fill run before the method is known, so init
        // cannot fall back to the method's content type in this case.
        if (properties != null) {
            try {
                init();
            } catch (Throwable ex2) {
                // Socket failures end processing at once instead of being deferred.
                if (WebUtils.isSocketException(ex2))
                    throw ex2;
                ex = ex2;
            }
            if (!properties.endsWith(".class"))
                fillForm(form, typeStack);
            this.properties = properties;
            // An empty path targets the PageUtils singleton instead of the form.
            if (properties.length() == 0) {
                obj = PageUtils.getInstance();
                pageClass = PageClass.getClassInfo(PageUtils.class);
                typeStack.push(PageUtils.class);
            } else if (properties.endsWith(".class")) {
                model = PageConfig.getBean(properties.substring(0, properties.length() - 6));
                if (model instanceof Serializable)
                    fillForm(model, (Deque<Type>) null);
            } else {
                // Walks a dotted path one segment at a time: "a.b" yields "a" and then "b". Each
                // segment must be a property of the current class, a registered component type
                // replaces the property type, a null value is replaced by a new bean, and s builds
                // the component name "a.b".
                while (properties != null) {
                    int index = properties.indexOf(".");
                    String s1;
                    if (index >= 0) {
                        s1 = properties.substring(0, index);
                        properties = properties.substring(index + 1);
                    } else {
                        s1 = properties;
                        properties = null;
                    }
                    PropertyInfo property = pageClass.getProperty(s1);
                    if (property == null)
                        throw new PageException("service property " + s1 + " for " + pageClass.getType() + " does not exist");
                    Class c = property.getType();
                    Class<? extends PageComponent> componentType = PageConfig.getComponent(c);
                    if (componentType != null)
                        c = componentType;
                    pageClass = PageClass.getClassInfo(c);
                    typeStack.push(property.getGType());
                    obj = property.get(obj);
                    if (obj == null)
                        obj = PageConfig.getBean(property.getGType());
                    if (s == null)
                        s = new StringBuilder(s1);
                    else s.append(".").append(s1);
                    if (componentType != null)
                        obj = PageConfig.createComponent(obj, componentType, s.toString());
                }
            }
        }
        // A method name that is not a method of the current class is tried as one more property;
        // the walk steps into it, the name is appended to properties, and methodName is cleared so
        // that class's default method is used.
        if (methodName != null) {
            method = pageClass.getMethod(methodName);
            if (method == null) {
                PropertyInfo property = pageClass.getProperty(methodName);
                if (property == null)
                    throw new PageException("service method " + methodName + " for " + pageClass.getType() + " does not exist");
                Class c = property.getType();
                Class<? extends PageComponent> componentType = PageConfig.getComponent(c);
                if (componentType != null)
                    c = componentType;
                pageClass = PageClass.getClassInfo(c);
                if (s == null)
                    s = new StringBuilder(methodName);
                else s.append(".").append(methodName);
                if (this.properties == null)
                    this.properties = methodName;
                else this.properties += "." + methodName;
                typeStack.push(property.getGType());
                obj = property.get(obj);
                // Unlike the path walk, a null property here is filled with the type's no-argument
                // instance rather than a PageConfig bean.
                if (obj == null)
                    obj = property.getType().newInstance();
                if (componentType != null)
                    obj = PageConfig.createComponent(obj, componentType, s.toString());
                methodName = null;
            }
        }
        // Without an explicit method, the class's default method is used; if it does not exist,
        // 404 is sent before the exception.
        if (methodName == null) {
            methodName = pageClass.getDefaultMethod();
            method = pageClass.getMethod(methodName);
            if (method == null) {
                sendError(404);
                throw new PageException("method " + methodName + " in " + pageClass.getType().getName() + " does not exist");
            }
        }
        // Without a property path, init runs only now that method is set, so a request with no
        // body content type can use the method's declared one.
        if (this.properties == null) {
            try {
                init();
                fillForm(form, typeStack);
            } catch (Throwable ex2) {
                if (WebUtils.isSocketException(ex2))
                    throw ex2;
                ex = ex2;
            }
        }
        if (obj instanceof PageComponent) {
            if (model != null)
                ((PageComponent) obj).setModel(model);
        }
        // A method with URL mappings is refused when the request URI equals the original URI, that
        // is, when it was not reached through a rewritten URL.
        if (method.getUrls() != null && request.getRequestURI().equals(getOriginalRequestURI()))
            throw new PageException("may not access method with unrewrited uri:" + request.getRequestURI());
        if (method.isSession())
            request.getSession(true);
        // htmlPage is created before the deferred exception is thrown, so the error path can write
        // the message into it.
        if (method.getType() == ResultType.script)
            htmlPage = new HtmlPage(this);
        if (ex != null)
            throw ex;
        if (method.getType() == ResultType.comet && cometContext == null)
            cometContext = new DefaultCometContext();
        // Replaces the list with PageConfig's interceptors, so any added through addInterceptor
        // earlier are discarded here.
        interceptors = PageConfig.getInterceptors(this);
        Type[] types = method.getMethod().getGenericParameterTypes();
        int n = types.length;
        parameters = new Object[n];
        String[] parameterNames = method.getParameterNames();
        // Servlet request, response and session parameters are injected directly; any other
        // parameter comes from the parser under its request-body name or its declared name.
        for (int i = 0; i < n; i++) {
            Type type = types[i];
            if (type == HttpServletRequest.class || type == ServletRequest.class) {
                parameters[i] = request;
            } else if (type == HttpServletResponse.class || type == ServletResponse.class) {
                parameters[i] = response;
            } else if (type == HttpSession.class) {
                parameters[i] = request.getSession();
            } else {
                RequestBodyParameter requestBodyParameter = method.getRequestBodyParameter(i);
                if (requestBodyParameter != null)
                    parameters[i] = requestParser.getParameter(type, i, requestBodyParameter.getName(), request, this, typeStack);
                else {
                    Object value = requestParser.getParameter(type, i, parameterNames[i], request, this, typeStack);
                    if (value == null) {
                        // fall back to the positional name "$<index>"
                        String name = "$" + i;
                        if (!name.equals(parameterNames[i])) {
                            value = requestParser.getParameter(type, i, name, request, this, typeStack);
                        }
                    }
                    parameters[i] = value;
                }
                // A null primitive parameter becomes DataConvert's value for null, so the
                // reflective call does not fail on unboxing.
                if (parameters[i] == null && type instanceof Class && ((Class) type).isPrimitive())
                    parameters[i] = DataConvert.convertValue((Class) type, null);
            }
        }
        // Order matters: before hooks, form validation, parameter validation, the call, after
        // hooks, then storing properties. A before result skips all the later steps.
        Object result = before();
        if (result != null)
            return result;
        validate();
        validateParameters();
        // Exceptions thrown by the page method arrive wrapped by reflection; process unwraps them
        // with getRealException.
        result = method.getMethod().invoke(obj, parameters);
        Object result2 = after(result);
        if (result2 != null)
            result = result2;
        storeProperties();
        return result;
    }

    /**
     * Validates one form property, with the server validate type in every case.
     */
    public void validate(String property) throws Exception {
        PageValidator validator = PageConfig.getValidator();
        if (validator != null)
            validator.validate(form, property, ValidateType.server);
    }

    /**
     * Validates the whole form with the type chosen by getValidateType.
     */
    public void validate() throws Exception {
        ValidateType validateType = getValidateType();
        PageValidator validator = PageConfig.getValidator();
        if (validator != null)
            validator.validate(form, null, validateType);
    }

    /**
     * Validates the bound argument array against the resolved method's declaration.
     */
    public void validateParameters() throws Exception {
        PageValidator validator = PageConfig.getValidator();
        if (validator != null)
            validator.validate(parameters, method.getMethod());
    }

    public void serializeResult(Object result) throws Exception {
        serializeResult(result, request, response);
    }

    /**
     * Chooses a serializer from the Accept value: xaml or xhtml gets the JSON serializer with a
     * text/html content type. Otherwise the whole string is looked up, then each parsed entry, and
     * JSON is the default. Example: "text/html, application/json" with only a JSON serializer
     * registered misses as a whole and then matches the application/json entry.
     */
    public static void serializeResult(Object result, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // getAccept prefers the thread context's request, and a "$Accept$" parameter overrides the
        // header.
        String s = getAccept(request);
        if (s != null) s = s.trim();
        ResultSerializer serializer = null;
        Accept accept = null;
        if (s != null && (s.contains("application/xaml+xml") || s.contains("application/xhtml+xml"))) {
            serializer = JsonResultSerializer.INSTANCE;
            accept = new Accept("text/html", PageConfig.getCharset());
        } else {
            if (!StringUtils.isEmpty(s)) {
                serializer = PageConfig.getResultSerializer(s);
                if (serializer == null) {
                    Accept[] accepts = Accept.parseAccepts(s);
                    for (Accept accept1 : accepts) {
                        ResultSerializer serializer1 = PageConfig.getResultSerializer(accept1.getMimeType());
                        if (serializer1 != null) {
                            serializer = serializer1;
                            accept = accept1;
                            break;
                        }
                    }
                } else accept = new Accept(s.toLowerCase(), null);
            }
            if (serializer == null) {
                serializer = JsonResultSerializer.INSTANCE;
                accept = new Accept("application/json", null);
            }
            // The charset comes from the Accept entry, else the Accept-Charset header, else the
            // configured charset.
            if (StringUtils.isEmpty(accept.getCharset())) {
                String charset = getHeader(request, "Accept-Charset");
                if (StringUtils.isEmpty(charset))
                    charset = PageConfig.getCharset();
                accept.setCharset(charset);
            }
        }
        serializer.serialize(result, accept, request, response);
    }

    /**
     * Renders by result type: script writes htmlPage, object serializes the value, comet hands
     * over to cometContext, and other types go to the returned PageResult or the method's
     * processor. Every type except file is marked as not cacheable.
     */
    private void processResult(Object result) throws Exception {
        if (method.getType() == ResultType.script) {
            WebUtils.setNoCache(response);
            htmlPage.process(response);
        } else if (method.getType() == ResultType.object) {
            WebUtils.setNoCache(response);
            serializeResult(result);
        } else if (method.getType() == ResultType.comet) {
            cometContext.process(request, response);
        } else {
            // After redirect or forward the response is already committed, so only a null result
            // is accepted.
            if (sended) {
                if (result == null)
                    return;
                throw new PageException("have redirected or forwarded,can return a null value only");
            } else {
                if (result instanceof PageResult) {
                    if (method.getType() != ResultType.file)
                        WebUtils.setNoCache(response);
                    ((PageResult) result).process(request, response);
                } else {
                    // forwardContext is reset so the processor starts with no forward context from
                    // earlier in the request.
                    forwardContext = null;
                    PageResultProcessor processor = method.getProcessor();
                    if (method.getType() != ResultType.file)
                        WebUtils.setNoCache(response);
                    if (processor != null)
                        processor.process(result, request, response);
                }
            }
        }
    }

    /**
     * Example: "/app/Foo!bar!baz!save.do" drops ".do", splits at the first '!' into the class URI
     * "/app/Foo" and "bar!baz!save", then at the last '!' into the method "save" and the path
     * "bar.baz". With a single '!', the rest is only a method name.
     */
    public void process(String uri) {
        try {
            if (!checkCsrf())
                return;
            int index = uri.lastIndexOf('.');
            if (index >= 0)
                uri = uri.substring(0, index);
            String s = null;
            index = uri.indexOf('!');
            if (index >= 0) {
                s = uri.substring(index + 1);
                uri = uri.substring(0, index);
            }
            PageClass pageClass;
            // An unknown class URI gets 404 and is logged instead of raising.
            try {
                pageClass = PageClass.getClassInfo(uri);
            } catch (Throwable th) {
                sendError(404);
                ExceptionUtils.logException(th);
                return;
            }
            if (pageClass == null) {
                sendError(404);
                ExceptionUtils.logException(new PageException("there is not page class for " + uri));
                return;
            }
            String methodName = null;
            if (s != null) {
                index = s.lastIndexOf('!');
                if (index >= 0) {
                    methodName = s.substring(index + 1);
                    s = s.substring(0, index).replaceAll(URISEPARATOR, ".");
                } else {
                    methodName = s;
                    s = null;
                }
            }
            process(pageClass, s, methodName);
        } catch (IOException ex) {
            ExceptionUtils.logException(ex);
            return;
        } finally {
            // The thread binding is removed on every exit, including the early returns above.
            HttpRequestLocal.remove();
        }
    }

    /**
     * Evaluated once per context; later calls return true. The check applies only when enabled,
     * for requests with a non-empty navigator outside the PageUtils path, and only when the Origin
     * header is missing or contains "://".
     */
    public boolean checkCsrf() {
        if (!csrfChecked) {
            csrfChecked = true;
            if (PageConfig.isCheckCsrf()) {
                boolean b = false;
                if (!StringUtils.isEmpty(WebUtils.getNavigator(request))
                        && !request.getRequestURI().contains("/net/galnenia/arachne/PageUtils")) {
                    String origin = request.getHeader("Origin");
                    if (StringUtils.isEmpty(origin) || origin.contains("://"))
                        b = true;
                }
                if (b) {
                    String csrf_token = getCookie("csrf_token");
                    // A request without the cookie receives a new random HttpOnly token and
                    // passes; later POSTs must echo it in a "csrf_token" parameter or get 400,
                    // while other methods pass unchecked.
                    if (StringUtils.isEmpty(csrf_token)) {
                        setCookie("csrf_token", SecurityUtils.md5(CommonUtils.uuid()), true);
                    } else {
                        String method = request.getMethod();
                        if (method != null && method.equalsIgnoreCase("POST")) {
                            String csrf_token1 = request.getParameter("csrf_token");
                            if (!csrf_token.equals(csrf_token1)) {
                                try {
                                    response.sendError(400);
                                } catch (IOException ex) {
                                }
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs once per context. On failure it unwraps the real exception, ignores socket failures,
     * lets catchHandle supply a result, and otherwise renders the exception handler's output by
     * result type. The finally block runs the finally hooks and always clears the thread state.
     */
    public void process(PageClass formClass, String properties, String methodName) {
        if (processed)
            throw new PageRuntimeException("request is processed");
        processed = true;
        try {
            if (!checkCsrf())
                return;
            processResult(process0(formClass, properties, methodName));
        } catch (Throwable ex) {
            Throwable ex1 = ExceptionUtils.getRealException(ex);
            if (!WebUtils.isSocketException(ex1)) {
                // The handler is chosen from the form class, the form and the exception, and is
                // kept for getExceptionHandler.
                exceptionHandler = PageConfig.getExceptionHandler(this.formClass.getType(), form, ex1);
                Object result = catchHandle(ex1);
                // An interceptor's result is rendered as the response; if that rendering fails,
                // its exception replaces ex1 for the steps below.
                if (result != null) {
                    if (exceptionHandler.isError(ex1))
                        exceptionHandler.log(ex1);
                    try {
                        processResult(result);
                        return;
                    } catch (Throwable ex11) {
                        ex1 = ex11;
                    }
                }
                // When a method was resolved, a script result gets the handler's message in
                // htmlPage, an object result serializes the message, and other types use the
                // handler's forward result, where null means nothing more is sent. Failures while
                // rendering are only logged.
                if (method != null) {
                    try {
                        if (exceptionHandler.isError(ex1) && method.getType() != ResultType.page
                                && method.getType() == ResultType.file) {
                        }
                        result = null;
                        if (method.getType() == ResultType.script)
                            htmlPage.setResult(exceptionHandler.message(ex1));
                        else if (method.getType() == ResultType.object)
                            result = exceptionHandler.message(ex1);
                        else {
                            result = exceptionHandler.forward(ex1);
                            if (result == null)
                                return;
                        }
                        processResult(result);
                        return;
                    } catch (Throwable ex11) {
                        if (!WebUtils.isSocketException(ex11)) {
                            if (exceptionHandler.isError(ex11))
                                exceptionHandler.log(ex11);
                        }
                        return;
                    }
                }
                // Reached when no method was resolved, so nothing is rendered and the exception is
                // only logged when the handler counts it as an error.
                if (exceptionHandler.isError(ex1))
                    exceptionHandler.log(ex1);
            }
        } finally {
            finallyHandle();
            interceptors = null;
            clear();
        }
    }

    /**
     * Fills the given object from request parameters through the parser, with name passed on as
     * the parser's name argument.
     */
    public void fillForm(Object form, String name) throws Exception {
        requestParser.fillForm(form, name, request, this);
    }

    /**
     * With a typeStack, the whole form is filled from the request unless the form class has a root
     * request-body property, and then each request-body property is set from the parser. Without
     * one, a plain fill is done. Store properties absent from the request and still null are then
     * loaded from their storer.
     */
    private void fillForm(Object form, Deque<Type> typeStack) throws Exception {
        if (typeStack != null) {
            if (!formClass.hasRootRequestBodyProperty())
                requestParser.fillForm(form, null, request, this);
            List<RequestBodyProperty> requestBodyProperties = formClass.getRequestBodyProperties();
            if (requestBodyProperties != null) {
                for (RequestBodyProperty requestBodyProperty : requestBodyProperties) {
                    requestBodyProperty.getProperty().set(form,
                            requestParser.getParameter(requestBodyProperty.getProperty().getType(),
                                    0, requestBodyProperty.getName(), request, this, typeStack)
                    );
                }
            }
        } else requestParser.fillForm(form, null, request, this);
        List<StoreProperty> storeProperties = formClass.getStoreProperties();
        if (storeProperties != null) {
            for (StoreProperty storeProperty : storeProperties) {
                PropertyInfo property = storeProperty.getProperty();
                String propertyName = property.getName();
                if (!requestParser.containsParameter(propertyName, request)) {
                    String scope = storeProperty.getScope();
                    String name = storeProperty.getName();
                    if (name == null)
                        name = formClass.getType().getName() + "." + propertyName;
                    try {
                        if (property.get(form) == null) {
                            PropertyStorer storer = PageConfig.getPropertyStorer(scope);
                            if (storer != null) {
                                Object value = storer.load(name, property.getType());
                                if (value != null) {
                                    // Stored strings are kept encrypted by storeProperties, so
                                    // they are decrypted on load.
                                    if (value instanceof String)
                                        value = PageEncrypt.decrypt((String) value);
                                    property.set(form, value);
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        // A failure on one property is logged and the remaining properties are
                        // still loaded.
                        ExceptionUtils.logException("load " + name + " form " + scope + " fail", ex);
                    }
                }
            }
        }
    }

    /**
     * Runs after a normal invocation. A non-null value is saved, with strings encrypted; a null
     * value is saved as null only when the request sent that parameter, and otherwise the stored
     * value is left alone.
     */
    private void storeProperties() {
        List<StoreProperty> storeProperties = formClass.getStoreProperties();
        if (storeProperties != null) {
            for (StoreProperty storeProperty : storeProperties) {
                PropertyInfo property = storeProperty.getProperty();
                String propertyName = property.getName();
                String scope = storeProperty.getScope();
                PropertyStorer storer = PageConfig.getPropertyStorer(scope);
                if (storer != null) {
                    String name = storeProperty.getName();
                    if (name == null)
                        name = formClass.getType().getName() + "." + propertyName;
                    try {
                        Object value = property.get(form);
                        if (value != null) {
                            if (value instanceof String)
                                value = PageEncrypt.encrypt((String) value);
                            storer.save(name, value);
                        } else if (requestParser.containsParameter(propertyName, request)) {
                            storer.save(name, null);
                        }
                    } catch (Exception ex) {
                        ExceptionUtils.logException("store " + name + " to " + scope + " fail", ex);
                    }
                }
            }
        }
    }

    public String getProperties() {
        return properties;
    }

    /**
     * Before process0 sets obj, the form is returned and kept.
     */
    public Object getObj() {
        if (obj == null)
            obj = form;
        return obj;
    }

    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Falls back to the form class and keeps it in pageClass when no page class was set.
     */
    public Class getPageClass() {
        if (pageClass == null)
            pageClass = formClass;
        return pageClass == null ? null : pageClass.getType();
    }

    public Class getFormClass() {
        return formClass == null ? null : formClass.getType();
    }

    public PageClass getFormClassInfo() {
        return formClass;
    }

    public PageClass getPageClassInfo() {
        if (pageClass == null)
            pageClass = formClass;
        return pageClass;
    }

    public PageMethod getPageMethod() {
        return method;
    }

    public ResultType getResultType() {
        return method.getType();
    }

    public HtmlPage getHtmlPage() {
        return htmlPage;
    }

    void setHtmlPage(HtmlPage htmlPage) {
        this.htmlPage = htmlPage;
    }

    /**
     * Not allowed for script or object results, and only once per request; sended is set before
     * sending, so processResult then accepts only null.
     */
    public void redirect(String url) {
        ResultType resultType = method.getType();
        if (resultType == ResultType.script || resultType == ResultType.object)
            throw new PageRuntimeException("caonnot redirect when the result is void or json");
        if (sended)
            throw new PageRuntimeException("have redirected or forwarded");
        sended = true;
        try {
            WebUtils.sendRedirect(getRedirect(url), request, response);
        } catch (IOException ex) {
            throw new PageRuntimeException(ex);
        }
    }

    /**
     * Returns the URL that redirect(url) sends: the URL transform, then the redirect filter.
     */
    public String getRedirect(String url) {
        // Only URLs starting with "/" pass through the URL transformer before the redirect filter.
        try {
            RedirectFilter filter = PageConfig.getRedirectFilter();
            if (url.startsWith("/"))
                url = transformUrl(url);
            return filter == null ? url : filter.filter(url);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PageRuntimeException(ex);
        }
    }

    public void forward(String url) {
        ResultType resultType = method.getType();
        if (resultType == ResultType.script || resultType == ResultType.object)
            throw new PageRuntimeException("caonnot forward when the result is void or json");
        if (sended)
            throw new PageRuntimeException("have redirected or forwarded");
        sended = true;
        try {
            // Dispatches the container's original request, not a parser wrapper.
            originalRequest.getRequestDispatcher(url).forward(originalRequest, response);
        } catch (ServletException ex) {
            // A ServletException goes to ExceptionUtils.wrapException; an IOException is rethrown
            // as a runtime exception.
            ExceptionUtils.wrapException(ex);
        } catch (IOException ex) {
            throw new PageRuntimeException(ex);
        }
    }

    public ForwardContext getForwardContext() {
        return forwardContext;
    }

    /**
     * Only the first forward context is kept and linked back to this context; later calls are
     * ignored.
     */
    public void setForwardContext(ForwardContext forwardContext) {
        if (this.forwardContext == null) {
            forwardContext.setContext(this);
            this.forwardContext = forwardContext;
        }
    }

    /**
     * The list is created on first use; process0 later replaces it with PageConfig's interceptors.
     */
    public void addInterceptor(PageInterceptor interceptor) {
        if (interceptors == null)
            interceptors = new ArrayList<>(3);
        interceptors.add(interceptor);
    }

    public CometContext getCometContext() {
        return cometContext;
    }

    void setCometContext(CometContext cometContext) {
        this.cometContext = cometContext;
    }

    /**
     * First status wins: setStatus(404) and then setStatus(200) leaves 404. sendError shares the
     * same guard.
     */
    public void setStatus(int status) {
        if (this.status < 0) {
            this.status = status;
            if (response != null)
                response.setStatus(status);
        }
    }

    public void sendError(int status) throws IOException {
        if (this.status < 0) {
            this.status = status;
            if (response != null)
                response.sendError(status);
        }
    }

    public void sendError(int status, String message) throws IOException {
        if (this.status < 0) {
            this.status = status;
            if (response != null)
                response.sendError(status, message);
        }
    }

    public int getStatus() {
        return status;
    }

    public ServletConfig getServletConfig() {
        return servletConfig;
    }

    public ServletContext getServletContext() {
        return servletConfig == null ? null : servletConfig.getServletContext();
    }

    /**
     * Built on first use as an EvalMap over the form; null while there is no form.
     */
    public Map getObjectMap() {
        if (objectMap == null && form != null)
            objectMap = new CollectionUtils.EvalMap(form);
        return objectMap;
    }

    public String getMessage(String message) {
        return getMessage(message, (Object[]) null);
    }

    /**
     * message serves as both key and default text; without arguments placeholders resolve against
     * the form's object map, otherwise against the positional arguments.
     */
    public String getMessage(String message, Object... args) {
        return args == null || args.length == 0 ?
                Language.getLanguage().getWord(message, message, getObjectMap()) :
                Language.getLanguage().getWord(message, message, args);
    }

    public String getReferer() {
        return WebUtils.getReferer(request);
    }

    /**
     * Redirects to the Referer, with the same limits as redirect.
     */
    public void back() {
        redirect(getReferer());
    }

    public boolean isRequestProgress() {
        return getProgressId() != null;
    }

    /**
     * The "$progressId$" parameter names the progress entry, which is stored in the request
     * session under "$progressId$" plus the id.
     */
    public String getProgressId() {
        return request.getParameter("$progressId$");
    }

    /**
     * Marks the request's progress as FINISH when the request ends, so a poller can see
     * completion.
     */
    private void clearProgress() {
        if (request != null) {
            String progressId = getProgressId();
            if (progressId != null) {
                RequestSession session = getRequestSession(false);
                if (session != null)
                    session.set("$progressId$" + progressId, ProgressInfo.FINISH);
            }
        }
    }

    /**
     * Creates the request session if needed; a missing entry or one of another type is replaced by
     * a new instance of type and stored.
     */
    public <T extends ProgressInfo> T getProgressInfo(Class<T> type) throws Exception {
        if (request != null) {
            String progressId = getProgressId();
            if (progressId != null) {
                String name = "$progressId$" + progressId;
                RequestSession session = getRequestSession();
                Object obj = session.get(name);
                if (obj == null || !type.isInstance(obj)) {
                    obj = type.newInstance();
                    session.set(name, obj);
                }
                return (T) obj;
            }
        }
        return null;
    }

    /**
     * Stores the given info under the current request's progress key, creating the session if
     * needed.
     */
    public void updateProgressInfo(ProgressInfo progressInfo) {
        if (request != null) {
            String progressId = getProgressId();
            if (progressId != null) {
                String name = "$progressId$" + progressId;
                RequestSession session = getRequestSession();
                session.set(name, progressInfo);
            }
        }
    }

    /**
     * Used to poll an id: a FINISH entry is removed as it is read, so the next poll returns null.
     * No session also reports FINISH, and no request gives null.
     */
    public ProgressInfo getProgressInfo(String progressId) {
        if (request != null) {
            RequestSession session = getRequestSession(false);
            if (session != null) {
                String name = "$progressId$" + progressId;
                ProgressInfo progress = (ProgressInfo) session.get(name);
                if (progress == ProgressInfo.FINISH)
                    session.remove(name);
                return progress;
            } else return ProgressInfo.FINISH;
        }
        return null;
    }

    /**
     * The request URI plus "?" and the query string when there is one.
     */
    public String getUrl() {
        String url = request.getRequestURI();
        String queryString = request.getQueryString();
        if (queryString != null)
            url += "?" + queryString;
        return url;
    }

    /**
     * Looks up the form class's Selectable for the property and applies it to the current form;
     * null when none is registered.
     */
    public Object getSeletable(String property) throws Exception {
        Selectable selectable = getFormClassInfo().getSelectable(property);
        return selectable == null ? null : selectable.get(getForm(), property);
    }

    /**
     * A null request falls back to the thread context's request. For "Accept", a parameter
     * "$Accept$" takes precedence over the header.
     */
    public static String getHeader(HttpServletRequest request, String name) {
        if (request == null)
            request = getContext().getRequest();
        // a "$<name>$" request parameter overrides the header
        String value = request.getParameter("$" + name + "$");
        if (value == null)
            value = request.getHeader(name);
        return value;
    }

    public String getHeader(String name) {
        return getHeader(request, name);
    }

    /**
     * The thread context's request, possibly the parser wrapper, takes precedence over the request
     * argument.
     */
    public static String getAccept(HttpServletRequest request) {
        RequestContext context = getContext();
        if (context != null)
            request = context.getRequest();
        return getHeader(request, "Accept");
    }

    public String getAccept() {
        return getHeader("Accept");
    }

    public static String getCharset(HttpServletRequest request) {
        return WebUtils.getCharset(request);
    }

    public String getCharset() {
        return getCharset(request);
    }

    public String getOriginalRequestURI() {
        return WebUtils.getOriginalRequestURI(request);
    }

    public String getOriginalQueryString() {
        return WebUtils.getOriginalQueryString(request);
    }

    public String getAcceptEncoding() {
        return WebUtils.getAcceptEncoding(request);
    }

    public boolean isGZipSupported() {
        return WebUtils.isGZipSupported(request);
    }

    /**
     * Writes the HTML as UTF-8 and flushes the writer without closing it.
     */
    public void returnHtml(String html) throws IOException {
        response.setContentType(Mime.getHtmlContentType("UTF-8"));
        response.setCharacterEncoding("UTF-8");
        Writer writer = response.getWriter();
        writer.write(html);
        writer.flush();
    }

    public String getServer() {
        return WebUtils.getServer(request);
    }

    public UrlTransformer getUrlTransformer() {
        return PageConfig.getUrlTransformer(request);
    }

    /**
     * A null from the transformer, or no transformer, leaves the URL unchanged.
     */
    public String transformUrl(String url) {
        UrlTransformer urlTransformer = getUrlTransformer();
        if (urlTransformer != null) {
            String url1 = urlTransformer.transform(url);
            if (url1 != null)
                return url1;
        }
        return url;
    }

    public String getRemoteAddr() {
        return WebUtils.getRemoteAddr(request);
    }

    /**
     * Read once from the parser and cached; null until init has chosen a parser.
     */
    @Override
    public Inputable getRequestBody() {
        if (requestBody == null && requestParser != null)
            requestBody = requestParser.getRequestBody(request);
        return requestBody;
    }

    public PageExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    /**
     * Reports the page class, falling back to the form class, as the invoked class.
     */
    @Override
    public Class<?> getInvokeClass() {
        return getPageClass();
    }

    /**
     * Reports the reflected method of the resolved page method.
     */
    @Override
    public Method getInvokeMethod() {
        return getPageMethod().getMethod();
    }
}
