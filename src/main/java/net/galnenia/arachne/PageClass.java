/*
 * Describes one page class: its callable methods, properties, forwards, selectables and URL, and
 * keeps static caches keyed by class and by request URI. getClassInfo(Class) runs the pluggable
 * parser and then each enhancer, and addClass copies in what the subclass lacks from its
 * superclass's info, settles URLs and registers the result. getClassInfo(String) turns a URI into
 * a dotted class name, tries it bare, then with configured prefixes, then as a suffix of cached
 * classes. Failed or empty parses are cached as null so they are not repeated. The generated
 * action script and PageClassInfo are built once per instance under its lock.
 */
package net.galnenia.arachne;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SynchronizedObjects;
import net.galnenia.commons.util.io.UrlSerializer;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.commons.util.json.JsonSerializer;

public class PageClass {

	/**
	 * A null value records a class that failed to parse or produced nothing; containsKey is what
	 * separates that from a class never looked up.
	 */
	private static final Map<Class, PageClass> infos = new HashMap<Class, PageClass>();
	/**
	 * Keyed by class URL from addClass and by request URI from getClassInfo(String); null results
	 * are stored too.
	 */
	private static final Map<String, PageClass> infoMap = new HashMap<String, PageClass>();
	/**
	 * Supplies the monitor, obtained by class, that getClassInfo(Class) holds around its check,
	 * parse and store steps.
	 */
	private static final SynchronizedObjects<Class> synchronizeds = new SynchronizedObjects<Class>();

	private static ServiceParser parser = DefaultServiceParser.getInstance();
	/**
	 * Replaced as a whole by addEnhancer, never changed in place, so parse can iterate the list it
	 * read without locking.
	 */
	private static List<ServiceEnhancer> enhancers;

	private Class type;
	private Map<String, PageMethod> methods;
	private Map<String, PropertyInfo> properties;
	private List<StoreProperty> storeProperties;
	private String url;
	private Map<String, ForwardInfo> forwards;
	private Map<String, Selectable> selectables;
	/**
	 * addClass inherits the superclass limit only when this is exactly -1; createActionScript uses
	 * it when a method's own limit is not positive.
	 */
	private long fileMaxSize;
	private String defaultMethod;
	private String actionScript;
	private ValidateType validateType;
	private URLPattern urlPattern;
	private PageClassInfo pageClassInfo;
	private List<RequestBodyProperty> requestBodyProperties;

	public PageClass(Class type) {
		this.type = type;
	}

	public Class getType() {
		return type;
	}

	public PageMethod getMethod(String name) {
		return methods == null ? null : methods.get(name);
	}

	public void addMethod(PageMethod method) {
		if (methods == null)
			methods = new HashMap<String, PageMethod>();
		methods.put(method.getName(), method);
	}

	public Collection<PageMethod> getMethods() {
		// Returns the live map view; methods stays null until the first addMethod.
		return methods.values();
	}

	public PropertyInfo getProperty(String name) {
		return properties == null ? null : properties.get(name);
	}

	public void addProperty(PropertyInfo property) {
		if (properties == null)
			properties = new HashMap<String, PropertyInfo>();
		properties.put(property.getName(), property);
	}

	/**
	 * Deduplicates by property name: the first property added under a name wins and later ones are
	 * dropped.
	 */
	public void addStoreProperty(StoreProperty property) {
		if (storeProperties == null)
			storeProperties = new ArrayList<StoreProperty>();
		else
			for (StoreProperty property2 : storeProperties) {
				if (property2.getProperty().getName().equals(property.getProperty().getName()))
					return;
			}
		storeProperties.add(property);
	}

	public List<StoreProperty> getStoreProperties() {
		return storeProperties;
	}

	public void addSelectable(String expression, Selectable selectable) {
		if (selectables == null)
			selectables = new HashMap<String, Selectable>();
		selectables.put(expression, selectable);
	}

	public List<RequestBodyProperty> getRequestBodyProperties() {
		return requestBodyProperties;
	}

	public void addRequestBodyProperty(RequestBodyProperty requestBodyProperty) {
		if (requestBodyProperties == null)
			requestBodyProperties = new ArrayList<RequestBodyProperty>();
		requestBodyProperties.add(requestBodyProperty);
	}

	/**
	 * A request-body property with an empty name is the root one, bound to the whole body.
	 */
	public boolean hasRootRequestBodyProperty() {
		if (requestBodyProperties == null)
			return false;
		for (RequestBodyProperty requestBodyProperty : requestBodyProperties) {
			if (StringUtils.isEmpty(requestBodyProperty.getName()))
				return true;
		}
		return false;
	}

	public Selectable getSelectable(String expression) {
		return selectables == null ? null : selectables.get(expression);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		// indexOf must be above zero, so "{@method}" at the very start does not count. With a
		// pattern, url stays unset and addClass later fills it from the class name;
		// "/user/{@method}" gives a pattern and a null url.
		if (url != null && url.indexOf("{@method}") > 0)
			this.urlPattern = new URLPattern(url);
		else
			this.url = url;
	}

	public long getFileMaxSize() {
		return fileMaxSize;
	}

	public void setFileMaxSize(long fileMaxSize) {
		this.fileMaxSize = fileMaxSize;
	}

	public String getDefaultMethod() {
		return defaultMethod == null ? PageConfig.getDefaultMethod() : defaultMethod;
	}

	public void setDefaultMethod(String defaultMethod) {
		// A blank name is stored as null, so getDefaultMethod falls back to PageConfig.
		if (defaultMethod != null) {
			defaultMethod = defaultMethod.trim();
			if (defaultMethod.length() == 0)
				defaultMethod = null;
		}
		this.defaultMethod = defaultMethod;
	}

	public synchronized ForwardInfo getForward(String name) {
		return forwards == null ? null : forwards.get(name);
	}

	public void setForward(String name, String forward) {
		setForward(name, new ForwardInfo(forward));
	}

	public synchronized void setForward(String name, ForwardInfo forward) {
		if (forwards == null)
			forwards = new HashMap<String, ForwardInfo>();
		forwards.put(name, forward);
	}

	/**
	 * The empty name is the key for the page's default forward.
	 */
	public void setForward(String forward) {
		setForward("", forward);
	}

	public static void setParser(ServiceParser parser) {
		PageClass.parser = parser;
	}

	public static ServiceParser getParser() {
		return parser;
	}

	/**
	 * Copies in only the methods, forwards and selectables the subclass lacks. Methods are cloned,
	 * while forward and selectable objects are shared. A superclass lookup that throws is ignored
	 * and the class registers without inheritance. When getSuperclass is null, nothing is
	 * registered and null is returned.
	 */
	public static PageClass addClass(PageClass info) throws Exception {
		PageClass superInfo = null;
		Class superType = info.getType().getSuperclass();
		if (superType == null)
			return null;
		if (superType != Object.class) {
			try {
				superInfo = getClassInfo(superType);
			} catch (Exception ignore) {
			}
			if (superInfo != null) {
				if (superInfo.methods != null)
					for (PageMethod method : superInfo.methods.values()) {
						if (info.methods == null ? true : !info.methods.containsKey(method.getName()))
							info.addMethod(method.cloneMethod());
					}
				if (superInfo.forwards != null)
					for (Map.Entry<String, ForwardInfo> entry : superInfo.forwards.entrySet()) {
						if (info.forwards == null ? true : !info.forwards.containsKey(entry.getKey()))
							info.setForward(entry.getKey(), entry.getValue());
					}
				if (superInfo.selectables != null)
					for (Map.Entry<String, Selectable> entry : superInfo.selectables.entrySet()) {
						if (info.selectables == null ? true : !info.selectables.containsKey(entry.getKey()))
							info.addSelectable(entry.getKey(), entry.getValue());
					}
				// The superclass limit is taken only when positive, so a superclass value of 0 or
				// -1 leaves -1 in place.
				if (info.fileMaxSize == -1 && superInfo.fileMaxSize > 0)
					info.fileMaxSize = superInfo.fileMaxSize;
				if (info.validateType == null && superInfo.validateType != null)
					info.validateType = superInfo.validateType;
				if (info.defaultMethod == null && superInfo.defaultMethod != null)
					info.defaultMethod = superInfo.defaultMethod;
			}
		}
		// URLs are settled only when the class has methods or properties. Otherwise url keeps
		// whatever setUrl stored, possibly null, and that value becomes the infoMap key.
		if (info.methods != null || info.properties != null) {
			if (info.url == null)
				info.url = getDefaultUrl(info.type);
			// A concrete class maps its own pattern. An abstract class with a pattern, or any
			// class without one, takes the superclass's pattern instead, which may be null.
			if (info.urlPattern != null && !Modifier.isAbstract(info.getType().getModifiers()))
				PageConfig.mapUrl(info.url, info.urlPattern, null, info);
			else if (superInfo != null)
				info.urlPattern = superInfo.urlPattern;
			// Runs after url and urlPattern are final, because initUrl reads them from info;
			// abstract classes get no method URLs.
			if (info.methods != null && !Modifier.isAbstract(info.getType().getModifiers()))
				for (PageMethod method : info.methods.values())
					method.initUrl(info);
		}

		synchronized (infos) {
			infos.put(info.getType(), info);
		}
		synchronized (infoMap) {
			infoMap.put(info.getUrl(), info);
		}
		return info;
	}

	/**
	 * Only the first matching prefix is stripped: with prefix "app.web.", class app.web.user.Login
	 * yields "/user/Login"; with no match the full dotted name becomes the path.
	 */
	public static String getDefaultUrl(Class type) {
		String url = type.getName();
		for (String prefix : PageConfig.getPrefixs()) {
			if (url.startsWith(prefix)) {
				url = url.substring(prefix.length());
				break;
			}
		}
		return "/" + url.replaceAll("\\.", "/");
	}

	/**
	 * Copy-on-write: builds a new list holding the old entries plus the new one, then swaps the
	 * reference.
	 */
	public synchronized static void addEnhancer(ServiceEnhancer enhancer) {
		List<ServiceEnhancer> enhancers = PageClass.enhancers;
		if (enhancers == null)
			enhancers = Collections.singletonList(enhancer);
		else {
			enhancers = new ArrayList<ServiceEnhancer>(enhancers.size() + 1);
			enhancers.addAll(PageClass.enhancers);
			enhancers.add(enhancer);
		}
		PageClass.enhancers = enhancers;
	}

	/**
	 * 解析类型
	 */
	public static PageClass parse(Class type) throws Exception {
		// Enhancers run in registration order, each getting the current result, which may be null
		// from the parser; a null return keeps the previous result.
		PageClass info = parser.parse(type);
		List<ServiceEnhancer> enhancers = PageClass.enhancers;
		if (enhancers != null) {
			PageClass info2;
			for (ServiceEnhancer enhancer : enhancers) {
				info2 = enhancer.enhance(info, type, parser);
				if (info2 != null)
					info = info2;
			}
		}
		return info;
	}

	/**
	 * 获取类型信息
	 */
	public static PageClass getClassInfo(Class type) throws Exception {
		// Interfaces, enums and annotations are never pages and are not cached.
		if (type.isInterface() || type.isEnum() || type.isAnnotation())
			return null;
		// The cache key is the class returned by BeanUtils.getRealClass, not the argument as
		// given.
		type = BeanUtils.getRealClass(type);
		// The per-class monitor is held across parsing, while the infos lock is held only for
		// short map reads and writes.
		synchronized (synchronizeds.get(type)) {
			synchronized (infos) {
				if (infos.containsKey(type))
					return infos.get(type);
			}
			PageClass info;
			try {
				info = parse(type);
			} catch (Throwable ex) {
				synchronized (infos) {
					infos.put(type, null);
				}
				if (ex instanceof Exception)
					throw (Exception) ex;
				throw (Error) ex;
			}
			// addClass returns null without caching when there is no superclass, so such a type is
			// parsed again on the next call.
			if (info != null)
				info = addClass(info);
			else {
				synchronized (infos) {
					infos.put(type, null);
				}
			}
			return info;
		}

	}

	/**
	 * 通过路径获取类型信息
	 */
	public static PageClass getClassInfo(String uri) throws Exception {
		// Cached answers, including null, return before any class loading.
		synchronized (infoMap) {
			if (infoMap.containsKey(uri))
				return infoMap.get(uri);
		}
		// Drops the first character, expected to be '/', and dots the rest: "/user/Login" becomes
		// "user.Login".
		String className = uri.substring(1).replaceAll("/", ".");
		ClassNotFoundException ex = null;
		Class type = null;
		try {
			type = PageConfig.loadClass(className);
		} catch (ClassNotFoundException ex2) {
			ex = ex2;
		}
		PageClass info = null;
		if (type == null) {// 如果无法获取到类,则用前缀获取
			// The loop does not stop at a hit, so when several prefixes load a class, the last one
			// that succeeds wins.
			for (String prefix : PageConfig.getPrefixs()) {
				try {
					type = PageConfig.loadClass(prefix + className);
				} catch (ClassNotFoundException ex2) {
				} catch (NoClassDefFoundError e) {
				}
			}
			// The first cached class whose name ends with the dotted name and whose info is
			// non-null is chosen. A further suffix match after that returns null at once, without
			// caching.
			if (type == null) {// 如果前缀无法找到类，则再在缓存中查找匹配
				synchronized (infos) {
					for (Map.Entry<Class, PageClass> entry : infos.entrySet()) {
						if (entry.getKey().getName().endsWith(className)) {
							if (type == null) {
								info = entry.getValue();
								if (info != null)
									type = entry.getKey();
							} else
								return null;
						}
					}
				}
			}
		}
		if (type != null && info == null)
			info = getClassInfo(type);
		// A page whose URL is empty cannot be reached by URI, so it resolves to null.
		if (info != null && info.url != null && info.url.length() == 0)
			info = null;
		// Cached before the throw, so a repeat request for an unknown URI gets null from the cache
		// instead of an exception.
		synchronized (infoMap) {
			infoMap.put(uri, info);
		}
		if (type == null)
			throw ex;
		return info;
	}

	/**
	 * Built once with top-level function declarations; later changes to methods or properties are
	 * not reflected.
	 */
	public synchronized String getActionScript() throws Exception {
		if (actionScript == null) {
			StringBuilder actionScript = new StringBuilder();
			createActionScript(null, null, null, this, actionScript);
			this.actionScript = actionScript.toString();
		}
		return actionScript;
	}

	public String getObjectScript(Object obj, String name) throws Exception {
		return getObjectScript(obj, name, null);
	}

	/**
	 * Puts "var name = <json>;" before the bound functions, so the generated calls can pass that
	 * variable as their last argument.
	 */
	public String getObjectScript(Object obj, String name, String properties) throws Exception {
		StringBuilder buffer = new StringBuilder();
		JsonSerializer jsonSerializer = JsonUtils.getJsonSerializer(buffer, true);
		buffer.append("var ").append(name).append(" = ");
		jsonSerializer.serialize(obj);
		buffer.append(";\n");
		return createActionScript(name, properties, name, this, buffer).toString();
	}

	public String getObjectScript(String name) throws Exception {
		return getObjectScript(name, null);
	}

	public String getObjectScript(String name, String properties) throws Exception {
		return createActionScript(name, properties, name, this, new StringBuilder()).toString();
	}

	/**
	 * With name null, each method becomes "function m(a,b)"; otherwise "name.m=function(a,b)"
	 * ending in ";". For a POST method save(id,data), name and objName "user":
	 * user.save=function(id,data){Cyan.Arachne.doPost("url",arguments,ordinal,user);return
	 * false;}; with line breaks inside. Properties recurse with dotted names.
	 */
	private StringBuilder createActionScript(String name, String propertyName, String objName, PageClass pageClass, StringBuilder actionScript) throws Exception {
		if (name != null)
			actionScript.append("Cyan.requireObj(\"").append(name).append("\");\n");
		if (methods != null)
			for (PageMethod method : methods.values()) {
				if (name != null)
					actionScript.append(name).append(".").append(method.getName()).append("=");
				actionScript.append("function");
				if (name == null)
					actionScript.append(" ").append(method.getName());
				actionScript.append("(");
				boolean b = false;
				for (String parameterName : method.getParameterNames()) {
					if (b)
						actionScript.append(",");
					actionScript.append(parameterName);
					b = true;
				}
				String url = HtmlUtils.escapeString(method.getUrl(pageClass, propertyName, method.getName().equals(getDefaultMethod()), (Object[]) null));
				actionScript.append(")\n{\nCyan.Arachne.");
				// Comet calls omit the result-type ordinal that other calls pass as the third
				// argument.
				if (method.getType() == ResultType.comet)
					actionScript.append("comet");
				else if (method.getHttpMethod() == HttpMethod.post)
					actionScript.append("doPost");
				else if (method.getHttpMethod() == HttpMethod.get || method.getHttpMethod() == HttpMethod.all)
					actionScript.append("doGet");
				else if (method.getHttpMethod() == HttpMethod.put)
					actionScript.append("doPut");
				else if (method.getHttpMethod() == HttpMethod.delete)
					actionScript.append("doDelete");
				actionScript.append("(\"").append(url).append("\",arguments");
				if (method.getType() != ResultType.comet)
					actionScript.append(",").append(method.getType().ordinal());
				// A property path ending in ".class" passes this.model; any other passes the
				// object variable.
				if (objName != null) {
					if (propertyName != null && propertyName.endsWith(".class"))
						actionScript.append(",this.model");
					else
						actionScript.append(",").append(objName);
				}
				actionScript.append(");\nreturn false;\n}");
				if (name != null)
					actionScript.append(";");
				actionScript.append("\n");

				// The method's own limit wins; this class's limit is used when it is not positive;
				// nothing is emitted when neither is positive.
				long fileMaxSize = method.getFileMaxSize();
				if (fileMaxSize <= 0) {
					fileMaxSize = getFileMaxSize();
				}
				if (fileMaxSize > 0) {
					if (name != null) {
						actionScript.append(name).append(".");
					}
					actionScript.append(method.getName()).append(".fileMaxSize").append("=").append(fileMaxSize).append(";\n");
				}
			}
		if (properties != null)
			for (PropertyInfo property : properties.values()) {
				// With name "user" and property "address", nested functions attach to
				// "user.address", and the same dotted path goes to the URL builder.
				String name1 = property.getName();
				String propertyName1 = name1;
				if (name != null)
					name1 = name + "." + name1;
				if (propertyName != null)
					propertyName1 = propertyName + "." + propertyName1;
				// For a type that PageConfig.getComponent maps to a component, the script comes
				// from that component's class info.
				Class propertyType = property.getType();
				Class componentType = PageConfig.getComponent(propertyType);
				getClassInfo(componentType == null ? propertyType : componentType).createActionScript(name1, propertyName1, objName, pageClass, actionScript);
			}
		return actionScript;
	}

	public ValidateType getValidateType() {
		return validateType;
	}

	public void setValidateType(ValidateType validateType) {
		this.validateType = validateType;
	}

	URLPattern getUrlPattern() {
		return urlPattern;
	}

	/**
	 * 获取某个方法的URL
	 * 
	 * @param method
	 *            方法名称
	 * @param queryString
	 *            参数
	 * @param args
	 *            路径参数
	 */
	public String getUrl(String method, String queryString, Object... args) throws Exception {
		// Default-method status here compares with the defaultMethod field itself, without the
		// PageConfig fallback getDefaultMethod uses.
		PageMethod pageMethod = getMethod(method);
		if (pageMethod != null) {
			String result = pageMethod.getUrl(this, null, method.equals(defaultMethod), args);
			if (queryString != null) {
				StringBuilder buffer = new StringBuilder(result);
				// The query string is parsed and serialized back onto the method URL through
				// UrlSerializer, with PageConfig's ignore filter.
				Map<String, String[]> parameterMap = WebUtils.queryStringToParameterMap(queryString);
				UrlSerializer serializer = new UrlSerializer(buffer, PageConfig.getIgnoreFilter());
				result = serializer.serialize(parameterMap).toString();
			}
			// Removes whatever URLREPLACEPATTERN matches, then applies the context path.
			result = PageConfig.getContextPath(PageMethod.URLREPLACEPATTERN.matcher(result).replaceAll(""));
			return result;
		}
		throw new PageException("method in " + getType().getName() + " does not exist");
	}

	/**
	 * 添加所有方法
	 */
	public void addAllMethod() {
		// Only methods declared on this class itself are added, public and non-static ones, each
		// as GET; a later one with the same name replaces an earlier overload.
		for (Method method : type.getDeclaredMethods()) {
			if (!Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())) {
				addMethod(new PageMethod(method, HttpMethod.get, null));
			}
		}
	}

	/**
	 * Skips the enhancers and the cache check, registering the parsed class directly.
	 */
	protected static void addDefaultClass(Class<?> type) throws Exception {
		PageClass pageClass = DefaultServiceParser.getInstance().parse(type);
		if (pageClass != null)
			addClass(pageClass);
	}

	/**
	 * 获取page class信息
	 */
	public synchronized PageClassInfo getPageClassInfo() throws Exception {
		// Cached on first call; methods added afterwards are not reflected.
		if (this.pageClassInfo != null)
			return pageClassInfo;
		PageClassInfo pageClassInfo = new PageClassInfo();
		pageClassInfo.setUrl(url);
		if (methods != null) {
			List<PageMethodInfo> methodInfos = new ArrayList<PageMethodInfo>(methods.size());
			PageMethodInfo methodInfo;
			for (PageMethod method : methods.values()) {
				methodInfo = new PageMethodInfo();
				methodInfo.setParameterNames(method.getParameterNames());
				methodInfo.setType(method.getType());
				methodInfo.setUrl(method.getUrl(this, null, method.getName().equals(getDefaultMethod()), (Object[]) null));
				methodInfo.setName(method.getName());
				methodInfo.setMethod(method.getHttpMethod());
				methodInfos.add(methodInfo);
			}
			pageClassInfo.setMethods(methodInfos);
		}
		return this.pageClassInfo = pageClassInfo;
	}
}
