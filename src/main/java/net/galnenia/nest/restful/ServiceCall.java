/*
 * Turns calls on a service interface of type T into HTTP requests and maps each response back into
 * a return value, properties or later request parameters. create() builds a proxy whose abstract
 * methods all route to call(name, types, args). call() builds the URL from the server and the
 * method path. initCall() then collects parameters into a CallProcess: a URL buffer, header values
 * and body values. The request goes out through httpClient, with listeners told before and after,
 * and parseResponse() applies fail checks and response items. obj, the parameters list and the
 * lazily built evalMap are shared by every call on one instance.
 */
package net.galnenia.nest.restful;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.galnenia.commons.httpclient.HttpClient;
import net.galnenia.commons.httpclient.HttpClientException;
import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.httpclient.HttpRequest;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.httpclient.StreamHttpContent;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.WebUtils0;
import net.galnenia.commons.util.json.JsonObject;
import net.galnenia.commons.util.json.JsonSerializer;

public class ServiceCall<T> {
	private String server;
	/**
	 * The proxy object set by create(); property parameters and ${...} templates read from it, and
	 * PROPERTY response items write into it, so create() must come before calls that use them.
	 */
	private T obj;
	private CallClass<T> c;

	/**
	 * Instance-level parameters sent with every call; response items can write into this list, so
	 * a value taken from one response is sent with the next call.
	 */
	private List<ParameterValue> parameters;

	private HttpClient httpClient = new HttpClient();
	private int connectTimeout;
	private int readTimeout;

	private List<CallListener> listeners;

	private String proxy;

	/**
	 * Built once over obj on first need and then reused by path templates and ${...} parameter
	 * strings.
	 */
	private Map<String, Object> evalMap;

	/**
	 * The listener list is copied, so adding listeners here leaves the CallClass list untouched;
	 * the server is taken as given, without the trailing-slash trim of setServer.
	 */
	public ServiceCall(CallClass<T> c) {
		this.c = c;

		this.server = c.getServer();
		if (c.getListeners() != null) {
			this.listeners = new ArrayList<>(c.getListeners());
		}
	}

	public ServiceCall(Class<T> type, CallParser parser) throws Exception {
		this(CallClassContainer.getCallClass(type, parser));
	}

	public ServiceCall(Class<T> type) throws Exception {
		this(type, null);
	}

	public Class<T> getType() {
		return c.getType();
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		this.server = server;
	}

	public T getObj() {
		return obj;
	}

	public List<CallListener> getListeners() {
		return listeners;
	}

	/**
	 * An existing list gets the new listeners appended; otherwise the given list itself is
	 * adopted, so later addListener calls change the caller's list.
	 */
	public void setListeners(List<CallListener> listeners) {
		if (this.listeners != null) {
			this.listeners.addAll(listeners);
		} else {
			this.listeners = listeners;
		}
	}

	public void addListener(CallListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<>();
		}
		listeners.add(listener);
	}

	public CallListener getListener() {
		return listeners != null && !listeners.isEmpty() ? listeners.get(0) : null;
	}

	/**
	 * 添加一个listener，与addListener相同 @param listener
	 */
	public void setListener(CallListener listener) {
		addListener(listener);
	}

	/**
	 * 设置代理。 @param proxy http/https的代理：http://proxyHost:proxyPort / proxyHost:proxyPort
	 * socket的代理：socks://proxyHost:proxyPort / proxyHost:proxyPort / proxyHost。
	 */
	public void setProxy(String proxy) {
		this.proxy = proxy;

		String s = proxy;
		Proxy.Type type;
		int index = s.indexOf("://");
		if (index > 0) {
			String typeString = s.substring(0, index).toLowerCase();
			s = s.substring(index + 3);
			if (typeString.startsWith("sock")) {
				type = Proxy.Type.SOCKS;
			} else {
				type = Proxy.Type.HTTP;
			}
		} else {
			type = Proxy.Type.HTTP;
		}
		int port;
		String host;
		index = s.indexOf(":");
		if (index > 0) {
			String portString = s.substring(index + 1);
			try {
				port = Integer.parseInt(portString);
				if (port <= 0) {
					throw new IllegalArgumentException("error proxy port:" + portString);
				}
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("error proxy port:" + portString);
			}
			host = s.substring(0, index);
		} else {
			host = s;
			if (type == Proxy.Type.SOCKS) {
				port = 1080;
			} else {
				port = 80;
			}
		}
		Proxy proxyObject = new Proxy(type, new InetSocketAddress(host, port));
		httpClient.setProxy(proxyObject);
	}

	public String getProxy() {
		return proxy;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		// Zero means unset: call() uses the per-method timeout when it is non-zero, falls back to
		// this one, and applies a value only if it is positive.
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * 同时设置connectTimeout和readTimeout @param timeout
	 */
	public void setTimeout(int timeout) {
		setConnectTimeout(timeout);
		setReadTimeout(timeout);
	}

	public void addParameter(ParameterValue parameter) {
		if (parameters == null) {
			parameters = new ArrayList<>();
		}
		parameters.add(parameter);
	}

	public void addParameter(ParameterType type, String name, Object value) {
		addParameter(new ParameterValue(type, name, value));
	}

	/**
	 * An entry with the same type and name is replaced in place, keeping its position; otherwise
	 * the new one is appended, so each (type, name) pair appears once.
	 */
	public void setParameter(ParameterType type, String name, Object value) {
		if (parameters == null) {
			addParameter(type, name, value);
		} else {
			for (int i = 0, n = this.parameters.size(); i < n; i++) {
				ParameterValue parameter = parameters.get(i);
				if (parameter.getType() == type && parameter.getName().equals(name)) {
					parameters.set(i, new ParameterValue(type, name, value));
					return;
				}
			}
			parameters.add(new ParameterValue(type, name, value));
		}
	}

	public void setHeader(String name, String value) {
		setParameter(ParameterType.HEADER, name, value);
	}

	public void setParameter(String name, String value) {
		setParameter(ParameterType.PARAMETER, name, value);
	}

	public void setFormParameter(String name, String value) {
		setParameter(ParameterType.FORM_PARAMETER, name, value);
	}

	public void setBodyParameter(String name, String value) {
		setParameter(ParameterType.BODY_PARAMETER, name, value);
	}

	/**
	 * 修改ParameterType为PATH的参数值
	 */
	public void setPathValue(String name, String value) {
		setParameter(ParameterType.PATH, name, value);
	}

	/**
	 * The order sets precedence, because HEADER and REQUEST_BODY keep the first value put and PATH
	 * replaces only the first placeholder match. Method arguments win over method property
	 * parameters, then class property parameters, instance parameters, method-declared and
	 * class-declared parameters. Query PARAMETER values are all appended, so duplicates reach the
	 * URL. Arguments without a Parameter descriptor are skipped.
	 */
	private void initCall(CallProcess process) throws Exception {
		CallMethod method = process.method;
		Parameter[] args = method.getArgs();
		if (args != null) {
			Type[] parameterTypes = method.getParameterGTypes();
			for (int i = 0; i < args.length; i++) {
				Parameter parameter = args[i];
				if (parameter != null) {
					putParameter(parameter, process.argValues[i], parameterTypes[i], process);
				}
			}
		}

		initPropertyParameters(process, method.getPropertyParameters());

		initPropertyParameters(process, c.getPropertyParameters());

		initParameterValues(process, parameters);

		initParameterValues(process, method.getParameters());

		initParameterValues(process, c.getParameters());
	}

	private void initPropertyParameters(CallProcess process, List<PropertyParameter> propertyParameters)
		throws Exception {
		if (propertyParameters != null) {
			for (PropertyParameter propertyParameter : propertyParameters) {
				PropertyInfo property = propertyParameter.getProperty();
				// The value is read from obj, so it reflects obj's state at the time of each call.
				Object value = property.get(obj);
				putParameter(propertyParameter, value, propertyParameter.getProperty().getGType(), process);
			}
		}
	}

	private void initParameterValues(CallProcess process, List<ParameterValue> parameters) throws Exception {
		if (parameters != null) {
			for (ParameterValue parameter : parameters) {
				Object value = parameter.getValue();
				// An exact "${methodName}" becomes the called method's name, and other ${...}
				// templates are evaluated against obj. No declared type is passed, so body values
				// from here are stored unwrapped.
				if (value instanceof String) {
					String s = (String)value;
					if ("${methodName}".equals(s)) {
						value = process.method.getMethodName();
					} else if (s.contains("${")) {
						if (evalMap == null) {
							evalMap = new CollectionUtils.EvalMap(obj, false);
						}
						value = StringUtils.createStringTokens(s, "${", "}").getString(evalMap);
					}
				}
				putParameter(parameter, value, null, process);
			}
		}
	}

	/**
	 * Form parameters go into the body only when the method's body encoder is an
	 * HttpFormBodyEncoder, and body parameters only for POST or PUT; otherwise both become query
	 * parameters. The encoder, the parameter's own or else the method's, sees the type name after
	 * this remapping.
	 */
	private void putParameter(Parameter parameter, Object value, Type valueType, CallProcess process) throws Exception {
		String name = parameter.getName();
		HttpMethod httpMethod = process.method.getHttpMethod();
		ParameterType type = parameter.getType();
		if (type == ParameterType.FORM_PARAMETER) {
			if (process.method.getRequestBodyEncoder() instanceof HttpFormBodyEncoder) {
				type = ParameterType.REQUEST_BODY;
			} else {
				type = ParameterType.PARAMETER;
			}
		} else if (type == ParameterType.BODY_PARAMETER) {
			if (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT) {
				type = ParameterType.REQUEST_BODY;
			} else {
				type = ParameterType.PARAMETER;
			}
		}

		// 编码
		RequestParameterEncoder encoder = parameter.getEncoder();
		if (encoder == null) {
			encoder = process.method.getParameterEncoder();
		}
		if (encoder != null) {
			value = encoder.encode(value, parameter.getName(), type.name(), obj);
		}

		switch (type) {
			case PATH:
				if (value != null) {
					// "{name}" takes the URL-encoded value, while "[name]" takes it unencoded, so
					// a value "a/b" stays "a/b" and can add path segments. A null value leaves the
					// placeholder in the URL.
					String s = "{" + name + "}"; // path参数
					int index = process.url.indexOf(s);
					if (index >= 0) {
						process.url.delete(index, index + s.length());
						process.url.insert(index, WebUtils0.encode(DataConvert.getValueString(value)));
					} else {
						s = "[" + name + "]"; // path参数
						index = process.url.indexOf(s);
						if (index >= 0) {
							process.url.delete(index, index + s.length());
							process.url.insert(index, DataConvert.getValueString(value));
						}
					}
				}
				break;
			case PARAMETER:
				if (value != null) {
					// An unnamed Map is spread into one query pair per non-null entry; keys are
					// appended as they are, and values that are not base types are sent as JSON
					// text before URL encoding.
					if (value instanceof Map && StringUtils.isEmpty(name)) {
						for (Entry<String, Object> entry : ((Map<String, Object>)value).entrySet()) {
							Object value1 = entry.getValue();
							if (value1 != null) {
								String key = entry.getKey();
								// A "?" already past the start of the URL means a query exists, so
								// "&" joins the next pair.
								if (process.url.indexOf("?") > 0) {
									process.url.append("&");
								} else {
									process.url.append("?");
								}
								String s;
								if (DataConvert.isBaseType(value1)) {
									s = DataConvert.getValueString(value1);
								} else {
									JsonSerializer serializer = new JsonSerializer();
									serializer.serialize(value1);
									s = serializer.toString();
								}

								process.url.append(key).append("=").append(WebUtils0.encode(s));
							}
						}
					} else {
						if (process.url.indexOf("?") > 0) {
							process.url.append("&");
						} else {
							process.url.append("?");
						}
						String s;
						if (DataConvert.isBaseType(value)) {
							s = DataConvert.getValueString(value);
						} else {
							JsonSerializer serializer = new JsonSerializer();
							serializer.serialize(value);
							s = serializer.toString();
						}

						process.url.append(name).append("=").append(WebUtils0.encode(s));
					}
				}
				break;
			case HEADER:
				if (value != null) {
					// An unnamed Map is spread into one header per entry, and names already
					// present are not replaced.
					if (StringUtils.isEmpty(name) && value instanceof Map) {
						for (Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
							String name1 = StringUtils.toString(entry.getKey());
							Object value1 = entry.getValue();

							if (process.headerValues == null) {
								process.headerValues = new LinkedHashMap<>();
							}

							if (!process.headerValues.containsKey(name1)) { // 不允许被覆盖
								process.headerValues.put(name1, DataConvert.getValueString(value1));
							}
						}
					} else {
						if (process.headerValues == null) {
							process.headerValues = new LinkedHashMap<>();
						}

						if (!process.headerValues.containsKey(name)) { // 不允许被覆盖
							process.headerValues.put(name, DataConvert.getValueString(value));
						}
					}
				}
				break;
			case REQUEST_BODY:
				// A body value is sent whatever the HTTP method: an Elasticsearch search is a GET
				// with a body.
				if (process.bodyValues == null) {
					process.bodyValues = new LinkedHashMap<>();
				}
				Map<String, Object> map = process.bodyValues;
				if (map != null && !map.containsKey(name)) { // 不允许被覆盖
					if (valueType == null) {
						map.put(name, value);
					} else {
						map.put(name, new TypeValue(valueType, value));
					}
				}
				break;
		}
	}

	/**
	 * With no body value collected, null is returned and the request is sent without content.
	 */
	private HttpContent getHttpContent(CallProcess process) throws Exception {
		if (process.bodyValues != null) {
			RequestBodyEncoder encoder = process.method.getRequestBodyEncoder();
			return encoder.encode(process.bodyValues, obj);
		} else {
			return null;
		}
	}

	/**
	 * Returns null when no CallMethod matches. Runtime exceptions and RestfulException propagate
	 * unchanged, as do checked exceptions matching a FailInfo exception type; any other exception
	 * is wrapped in RestfulException.
	 */
	public Object call(String methodName, Class[] parameterTypes, Object[] argValues) throws Exception {
		CallMethod method = c.getMethod(methodName, parameterTypes);
		if (method == null) {
			return null;
		}

		// The before-call hook runs on obj before the URL and parameters are built.
		Method beforeCall = method.getBeforeCall();
		if (beforeCall != null) {
			beforeCall.invoke(obj);
		}

		CallProcess process = new CallProcess();
		process.method = method;

		process.argValues = argValues;

		// Method-level fail rules replace the class-level ones entirely rather than adding to
		// them.
		List<FailInfo> fails = method.getFails();
		if (fails == null) {
			fails = c.getFails();
		}
		if (fails != null) {
			process.fails = fails;
		}

		try {
			process.url = new StringBuilder();
			if (!StringUtils.isEmpty(server)) {
				process.url.append(server);
			}

			String path;

			StringUtils.StringTokens pathTokens = method.getPathTokens();
			// A templated path is evaluated on each call, so it follows obj's current property
			// values.
			if (pathTokens != null) {
				if (evalMap == null) {
					evalMap = new CollectionUtils.EvalMap(obj, false);
				}
				path = pathTokens.getString(evalMap);
			} else {
				path = method.getPath();
			}
			process.url.append(path);

			initCall(process);

			HttpMethod httpMethod = method.getHttpMethod();
			HttpRequest request = httpClient.request(process.url.toString(), httpMethod.name());

			int connectTimeout = method.getConnectTimeout();
			int readTimeout = method.getReadTimeout();

			if (connectTimeout == 0) {
				connectTimeout = this.connectTimeout;
			}
			if (readTimeout == 0) {
				readTimeout = this.readTimeout;
			}

			if (connectTimeout > 0) {
				request.setConnectTimeout(connectTimeout);
			}
			if (readTimeout > 0) {
				request.setReadTimeout(readTimeout);
			}

			// An explicit Accept header wins, and the response parser's Accept is added only when
			// none was set; the name match is case-sensitive.
			String accept = null;
			if (process.headerValues != null) {
				for (Entry<String, String> entry : process.headerValues.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if ("Accept".equals(key)) {
						accept = value;
					}
					request.addHeader(key, value);
				}
			}
			if (accept == null) {
				ResponseBodyParser responseBodyParser = method.getResponseBodyParser();
				if (responseBodyParser != null) {
					accept = responseBodyParser.getAccept();
				}
				if (accept != null) {
					request.addHeader("Accept", accept);
				}
			}

			HttpContent httpContent = getHttpContent(process);
			if (listeners != null && !listeners.isEmpty()) {
				// The body is written once into a CacheData so listeners can inspect the exact
				// bytes. It is then sent from that cache with the Content-Type taken from the
				// request header, or else from the content.
				if (httpContent != null) {
					httpContent.init(request);

					String contentType = request.getHeader("Content-Type");
					if (contentType == null) {
						contentType = httpContent.getContentType(request);
					}
					CacheData cacheData = new CacheData();
					httpContent.write(cacheData);

					for (CallListener listener : listeners) {
						listener.beforeCall(this, method, request, cacheData, contentType);
					}

					httpContent = new StreamHttpContent(cacheData, contentType);
				} else {
					for (CallListener listener : listeners) {
						listener.beforeCall(this, method, request, null, null);
					}
				}
			}

			long time = System.currentTimeMillis();
			HttpResponse httpResponse = request.connect(httpContent);

			// The time covers only the connect call; caching the response for listeners happens
			// after it is measured.
			long consume = System.currentTimeMillis() - time;
			if (listeners != null && !listeners.isEmpty()) {
				CacheData cacheData;
				try {
					// If reading the normal stream throws HttpClientException, the error stream is
					// cached instead, so listeners still get a body.
					cacheData = httpResponse.getInputStreamAndCache();
				} catch (HttpClientException ex) {
					cacheData = httpResponse.getErrorStreamAndCache();
				}
				for (CallListener listener : listeners) {
					listener.afterCall(this, method, httpResponse, cacheData, consume);
				}
			}

			process.httpResponse = httpResponse;

			parseResponse(process);
			return process.returnVal;
		} catch (Exception ex) {
			if (ex instanceof RuntimeException || ex instanceof RestfulException) {
				throw ex;
			} else {
				if (fails != null) {
					for (FailInfo fail : fails) {
						Class<? extends Exception> exceptionType = fail.getExceptionType();
						if (exceptionType != null && exceptionType.isInstance(ex)) {
							throw ex;
						}
					}
				}
				throw new RestfulException(ex);
			}
		}
	}

	/**
	 * The body is parsed first so fail checks and response items can read from it, and each
	 * FailInfo may throw before any item is applied. Items run in three passes: first everything
	 * except assignments to return-value properties and reads from the return value; then
	 * return-value property assignments, which then land on a return value set in the first pass;
	 * last, items that read the finished return value.
	 */
	private void parseResponse(CallProcess process) throws Exception {
		ResponseBodyParser responseBodyParser = process.method.getResponseBodyParser();
		if (responseBodyParser != null) {
			process.responseResult = responseBodyParser.parse(process.httpResponse, obj);
		}

		List<FailInfo> fails = process.fails;
		if (fails != null) {
			for (FailInfo fail : fails) {
				String code = null;
				String message = null;

				if (!StringUtils.isEmpty(fail.getCode())) {
					code = DataConvert.getValueString(
						getValue(process, fail.getCodeSource(), fail.getCode(), null, fail.isIgnoreCase()));
				}
				if (!StringUtils.isEmpty(fail.getMessage())) {
					message = (String)convert(
						getValue(process, fail.getMessageSource(), fail.getMessage(), null, fail.isIgnoreCase()),
						String.class);
				}
				if (fail.isFail(code, message)) {
					fail.throwException(code, message);
				}
			}
		}

		List<ResponseItem> responseItems = process.method.getResponseItems();
		if (responseItems != null) {
			// 首先处理非返回response
			for (ResponseItem item : responseItems) {
				if (item.getSource() != ResponseSource.RETURN_VAL) {
					// 排除returnVal的属性赋值
					if (!(item.getTarget() == ResponseTarget.RETURN_VAL && !"".equals(item.getTargetName()))) {
						parseResponse(process, item);
					}
				}
			}
			// 再处理returnVal的属性赋值
			for (ResponseItem item : responseItems) {
				if (item.getTarget() == ResponseTarget.RETURN_VAL && !"".equals(item.getTargetName())) {
					parseResponse(process, item);
				}
			}
			// 最后处理返回response，即设置returnVal
			for (ResponseItem item : responseItems) {
				if (item.getSource() == ResponseSource.RETURN_VAL) {
					parseResponse(process, item);
				}
			}
		}
	}

	/**
	 * A null source value changes nothing. PATH and parameter targets update the instance
	 * parameters, so they take effect on the next call, because this call's URL is already built.
	 * A return-value property assignment with no return value yet creates one through the return
	 * type's no-argument constructor.
	 */
	private void parseResponse(CallProcess process, ResponseItem item) throws Exception {
		Object value = getValue(process, item.getSource(), item.getSourceName(), item.getSourceProperty(), false);
		if (value != null) {
			String targetName = item.getTargetName();
			switch (item.getTarget()) {
				case PATH:
					setPathValue(targetName, DataConvert.getValueString(value));
					break;
				case FORM_PARAMETER:
					setFormParameter(targetName, DataConvert.getValueString(value));
					break;
				case BODY_PARAMETER:
					setBodyParameter(targetName, DataConvert.getValueString(value));
					break;
				case PARAMETER:
					setParameter(targetName, DataConvert.getValueString(value));
					break;
				case HEADER:
					setHeader(targetName, DataConvert.getValueString(value));
					break;
				case PROPERTY:
					PropertyInfo property = item.getTargetProperty();
					if (property != null) {
						property.set(obj, convert(value, property.getGType()));
					}
					break;
				case RETURN_VAL:
					if (StringUtils.isEmpty(targetName)) {
						process.returnVal = convert(value, process.method.getGenericReturnType());
					} else {
						property = item.getTargetProperty();
						if (property != null) {
							if (process.returnVal == null) {
								process.returnVal = process.method.getReturnType().newInstance();
							}
							property.set(process.returnVal, convert(value, property.getGType()));
						}
					}
					break;
			}
		}
	}

	/**
	 * An empty name on the body returns the whole parsed result. A Map result is looked up by key,
	 * case-insensitively when asked, through JsonObject or else by taking the first matching key.
	 * An InputFile answers only "fileName". Any other combination gives null.
	 */
	private Object getValue(CallProcess process, ResponseSource source, String name, PropertyInfo property,
		boolean ignoreCase) throws Exception {
		if (source == ResponseSource.HEADER) {
			return process.httpResponse.getHeader(name);
		} else if (source == ResponseSource.BODY) {
			Object result = process.responseResult;
			if (StringUtils.isEmpty(name)) {
				return result;
			} else if (result instanceof Map) {
				Map map = (Map)result;
				if (!ignoreCase) {
					return map.get(name);
				} else {
					if (map instanceof JsonObject) {
						return ((JsonObject)map).get(name, true);
					} else {
						for (Entry<String, Object> entry : ((Map<String, Object>)map).entrySet()) {
							if (name.equalsIgnoreCase(entry.getKey())) {
								return entry.getValue();
							}
						}
					}
				}
			} else if (result instanceof InputFile) {
				if ("fileName".equals(name)) {
					return ((InputFile)result).getName();
				}
			}
		} else if (source == ResponseSource.RETURN_VAL) {
			Object returnVal = process.returnVal;
			if (returnVal != null) {
				if (StringUtils.isEmpty(name)) {
					return returnVal;
				} else {
					if (property != null) {
						return property.get(returnVal);
					}
				}
			}
		} else if (source == ResponseSource.STATUS) {
			return process.httpResponse.getStatus();
		}
		return null;
	}

	/**
	 * Void targets always give null. Cached or file data converts only to Inputable, InputStream,
	 * byte[] or InputFile, and gives null for other types. Stream-like targets from any other
	 * value also give null, so a CacheData requested as byte[] yields its bytes, while one
	 * requested as String yields null.
	 */
	private Object convert(Object value, Type type) throws Exception {
		if (type == void.class || type == Void.class) {
			return null;
		}
		if (value instanceof CacheData) {
			Class c = BeanUtils.toClass(type);
			if (c == Inputable.class) {
				return value;
			} else if (c == InputStream.class) {
				return ((CacheData)value).getInputStream(true);
			} else if (c == byte[].class) {
				return ((CacheData)value).getBytes();
			} else if (c == InputFile.class) {
				return new InputFile((CacheData)value, "");
			} else {
				return null;
			}
		} else if (value instanceof InputFile) {
			Class c = BeanUtils.toClass(type);
			if (c == Inputable.class) {
				return ((InputFile)value).getInputable();
			} else if (c == InputStream.class) {
				return ((CacheData)((InputFile)value).getInputable()).getInputStream(true);
			} else if (c == byte[].class) {
				return ((InputFile)value).getBytes();
			} else if (c == InputFile.class) {
				return value;
			} else {
				return null;
			}
		} else if (type == InputFile.class || type == Inputable.class || type == InputStream.class) {
			return null;
		} else {
			return DataConvert.convertToType(type, value);
		}
	}

	/**
	 * The created proxy is given this instance, and is stored in obj before it is returned.
	 */
	public T create() throws Exception {
		return (T)(this.obj = ServiceCallProxy.getClassProxy().createObject(c.getType(), this));
	}
}
