/*
 * Describes one routable handler method: its reflective Method, HTTP verb, result type and
 * processor, URLs, forwards and request-body parameters. The full constructor infers the result
 * type from the return type and the configured result processors. initUrl maps each URL into
 * PageConfig and keeps the first pattern, which getUri uses to build links for getUrl. Parameter
 * names are resolved lazily, and placeholders stand in for unknown ones. cloneMethod copies the
 * forwards map but shares the lists.
 */
package net.galnenia.arachne;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.galnenia.arachne.result.FileDownloadProcessor;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.io.UrlSerializer;

public class PageMethod{
	
	/**
	 * '!' separates the class URL, the property path and the method name in default-style URIs.
	 */
	public static final String URISEPARATOR=Character.toString('!');
	/**
	 * Matches placeholders of the form ${name}, such as ${id}.
	 */
	public static final Pattern URLREPLACEPATTERN=Pattern.compile("\\$\\{[^\\}]*\\}");
	
	private Method method;
	private ResultType type;
	private HttpMethod httpMethod;
	private List<String> urls;
	/**
	 * Stays -1 unless setFileMaxSize is called.
	 */
	private long fileMaxSize=-1;
	private boolean session;//是否有session
	private String[] parameterNames;
	private ValidateType validateType;
	private URLPattern urlPattern;
	private PageResultProcessor processor;
	private Map<String,ForwardInfo> forwards;
	private ForwardInfo target;
	private boolean serializeAll;
	private List<String> accepts;
	private List<RequestBodyParameter> requestBodyParameters;
	private String contentType;//方法的contentType
	
	public PageMethod() {}
	
	/**
	 * Only this constructor sets validateType to self; the five-argument one leaves it null.
	 */
	public PageMethod(Method method,HttpMethod httpMethod,ResultType type) {
		this(method,httpMethod,type,null,null);
		validateType=ValidateType.self;
	}
	
	/**
	 * With no type and no processor, a PageResult return gives page. For get, post or all, a
	 * processor is looked up by the return class, or by String when a target is given: a
	 * FileDownloadProcessor gives file, any other processor gives page, and none gives script for
	 * void and object otherwise. Other verbs skip the lookup. A given processor yields file or
	 * page, and an explicit page or file type without one looks it up by return class. Example: a
	 * void get method with no processor registered for void becomes script.
	 */
	public PageMethod(Method method,HttpMethod httpMethod,ResultType type,PageResultProcessor processor, String target) {
		if(type==null){
			if(processor==null){
				Class clazz=method.getReturnType();
				if(PageResult.class.isAssignableFrom(clazz)){
					type=ResultType.page;
				}else{
					if(httpMethod==HttpMethod.get||httpMethod==HttpMethod.post||httpMethod==HttpMethod.all){
						processor=PageConfig.getResultProcessor(target==null?clazz:String.class);
						if(processor instanceof FileDownloadProcessor){
							type=ResultType.file;
						}else if(processor!=null){
							type=ResultType.page;
						}else{
							if(clazz==void.class){
								type=ResultType.script;
							}else{
								type=ResultType.object;
							}
						}
					}else{
						if(clazz==void.class){
							type=ResultType.script;
						}else{
							type=ResultType.object;
						}
					}
				}
			}else{
				type=processor instanceof FileDownloadProcessor ? ResultType.file:ResultType.page;
			}
		}else if((type==ResultType.page||type==ResultType.file)&&processor==null){
			Class clazz=method.getReturnType();
			processor=PageConfig.getResultProcessor(clazz);
		}
		this.processor=processor;
		
		if(target!=null)this.target=new ForwardInfo(target);
		// The default is applied after inference, so a null verb takes the no-lookup branch above
		// even though get is stored.
		if(httpMethod==null)httpMethod=HttpMethod.get;
		// Lets non-public handler methods be invoked reflectively.
		method.setAccessible(true);
		this.method=method;
		this.httpMethod=httpMethod;
		this.type=type;
	}
	
	/**
	 * Only the first call takes effect, and the caller's array is filled in place with placeholder
	 * names and kept.
	 */
	public synchronized void setParameterNames(String... parameterNames) {
		if(this.parameterNames==null){
			initParameterNames(parameterNames);
			this.parameterNames=parameterNames;
		}
	}
	
	public void addUrl(String url) {
		if(urls==null)urls=new ArrayList<>(5);
		urls.add(url);
	}
	
	public List<String> getUrls() {
		return urls;
	}
	
	public URLPattern getUrlPattern() {
		return urlPattern;
	}
	
	public Method getMethod() {
		return method;
	}
	
	public ResultType getType() {
		return type;
	}
	
	public String getName(){
		return method.getName();
	}
	
	public HttpMethod getHttpMethod() {
		return httpMethod;
	}
	
	public long getFileMaxSize() {
		return fileMaxSize;
	}
	
	public void setFileMaxSize(long fileMaxSize) {
		this.fileMaxSize = fileMaxSize;
	}
	
	public boolean isSession() {
		return session;
	}
	
	public void setSession(boolean session) {
		this.session=session;
	}
	
	public void setValidateType(ValidateType validateType) {
		this.validateType=validateType;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType=contentType;
	}

	public List<String> getAccepts() {
		return accepts;
	}
	
	public void addAccept(String accept) {
		if(accepts==null)accepts=new ArrayList<>();
		accepts.add(accept);
	}
	
	public List<RequestBodyParameter> getRequestBodyParameters() {
		return requestBodyParameters;
	}
	
	
	public void addRequestBodyParameter(RequestBodyParameter requestBodyParameter) {
		if(requestBodyParameters==null)requestBodyParameters=new ArrayList<>();
		requestBodyParameters.add(requestBodyParameter);
	}
	
	public RequestBodyParameter getRequestBodyParameter(int index) {
		if(requestBodyParameters==null)return null;
		for(RequestBodyParameter p:requestBodyParameters){
			if(p.getIndex()==index)return p;
		}
		return null;
	}
	
	/**
	 * Only min(vars, names) values are appended; extra vars and null values are skipped. With
	 * names [id, name] and vars (5), only id is serialised.
	 */
	public String getUrl(PageClass pageClass,String properties,boolean defaultMethod,Object... vars) throws Exception{
		StringBuilder result=getUri(pageClass,properties,defaultMethod);
		if(vars!=null){
			String[] names=getParameterNames();
			int len=Math.min(vars.length, names.length);
			if(len>0){
				UrlSerializer urlSerializer=new UrlSerializer(result,PageConfig.getIgnoreFilter());
				for(int i=0;i<len;i++){
					Object o=vars[i];
					if(o!=null)urlSerializer.serialize(o,names[i]);
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * When BeanUtils returns no names, an array of nulls sized to the parameter count becomes
	 * "$0", "$1" and so on.
	 */
	public synchronized String[] getParameterNames() throws Exception {
		if(parameterNames==null){
			parameterNames=BeanUtils.getParameterNames(method);
			if(parameterNames==null)parameterNames=new String[method.getParameterTypes().length];
			initParameterNames(parameterNames);
		}
		return parameterNames;
	}

	/**
	 * A null name becomes "$" plus its index, and an empty name becomes "$".
	 */
	private static void initParameterNames(String[] names) {
		for(int i=0;i<names.length;i++){
			if(names[i]==null){
				names[i]="$"+i;
			}else if(names[i].length()==0){
				names[i]="$";
			}
		}
	}
	
	/**
	 * A pattern is used only when properties is null. Default form example: class URL "/user",
	 * properties "a.b", non-default method "save" and postfix "do" give "/user!a!b!save.do".
	 */
	private StringBuilder getUri(PageClass pageClass,String properties,boolean defaultMethod) {
		URLPattern pattern=null;
		if(properties==null){
			pattern=this.urlPattern;
			if(pattern==null)pattern=pageClass.getUrlPattern();
		}
		if(pattern==null){
			StringBuilder sb=new StringBuilder(pageClass.getUrl());
			if(properties!=null){
				sb.append(URISEPARATOR).append(properties.replaceAll("\\.", URISEPARATOR));
			}
			if(!defaultMethod)sb.append(URISEPARATOR).append(method.getName());
			sb.append(".").append(getPostfix());
			return sb;
		}else{
			StringBuilder sb=null;
			for(URLPattern.Item path:pattern.getPaths()){
				if(sb!=null){
					sb.append("/");
				}else{
					sb=new StringBuilder();
				}
				String content=path.getContent();
				if(path.isVariable()){
					if(content.equals("@class")){
						// Path segments are joined with "/" without a leading one, so the class
						// URL loses its first character here, while the postfix and query forms
						// below append it whole.
						sb.append(pageClass.getUrl().substring(1));
					}else if(content.equals("@method")){
						sb.append(getName());
					}else{
						// Variables other than @class and @method stay as literal ${name} text in
						// the built URL.
						sb.append("${").append(content).append("}");
					}
				}else{
					sb.append(content);
				}
			}
			URLPattern.Item postfix=pattern.getPostfix();
			if(postfix!=null){
				// The assert only runs with assertions enabled; with no path items, sb stays null.
				assert sb!=null;
				sb.append(".");
				String content=postfix.getContent();
				if(postfix.isVariable()){
					if(content.equals("@class")){
						sb.append(pageClass.getUrl());
					}else if(content.equals("@method")){
						sb.append(getName());
					}else{
						sb.append("${").append(content).append("}");
					}
				}else{
					sb.append(content);
				}
			}
			boolean first=true;
			// Each parameter becomes name=value, with "?" before the first and "&" before the
			// rest.
			for(URLPattern.Parameter p:pattern.getParameters()){
				String variable=p.getVariable();
				String name=p.getName();
				
				assert sb!=null;
				if(first){
					sb.append("?");
					first=false;
				}else{
					sb.append("&");
				}
				sb.append(name).append("=");
				if(variable.equals("@class")){
					sb.append(pageClass.getUrl());
				}else if(variable.equals("@method")){
					sb.append(getName());
				}else{
					sb.append("${").append(variable).append("}");
				}
			}
			return sb;
		}
	}

	public ValidateType getValidateType() {
		return validateType;
	}
	
	/**
	 * Each URL is parsed and mapped to this method and class; the first parsed pattern becomes
	 * urlPattern unless one is already set.
	 */
	void initUrl(PageClass pageClass) {
		synchronized (this) {
			if(urls!=null){
				for(String url:urls){
					URLPattern pattern=new URLPattern(url);
					PageConfig.mapUrl(url,pattern,this,pageClass);
					if(this.urlPattern==null)this.urlPattern=pattern;
				}
			}
		}
	}
	
	public String getPostfix() {
		// Comet results use their own configured postfix, and all other types use the normal one.
		return type==ResultType.comet ? PageConfig.getCometPostfix():PageConfig.getPostfix();
	}

	public PageResultProcessor getProcessor() {
		return processor;
	}
	
	public synchronized ForwardInfo getForward(String forwardName) {
		return forwards==null?null:forwards.get(forwardName);
	}

	public void setForward(String key,String value) {
		setForward(key,new ForwardInfo(value));
	}
	
	public synchronized void setForward(String key,ForwardInfo value) {
		if(forwards==null)forwards=new HashMap<>();
		forwards.put(key, value);
	}
	
	/**
	 * The empty key holds the default forward.
	 */
	public void setForward(String value) {
		setForward("",value);
	}
	
	public ForwardInfo getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target=new ForwardInfo(target);
	}
	
	public boolean isSerializeAll() {
		return serializeAll;
	}
	
	public void setSerializeAll(boolean serializeAll) {
		this.serializeAll = serializeAll;
	}
	
	/**
	 * forwards gets its own map, so setForward on the clone leaves the original alone, while urls,
	 * accepts and parameterNames are shared. requestBodyParameters is not carried over, so the
	 * clone starts with none.
	 */
	public PageMethod cloneMethod() {
		PageMethod pm=new PageMethod();
		pm.method=method;
		pm.type=type;
		pm.httpMethod = httpMethod;
		pm.urls = urls;
		pm.fileMaxSize = fileMaxSize;
		pm.session = session;
		pm.parameterNames = parameterNames;
		pm.validateType = validateType;
		pm.urlPattern = urlPattern;
		pm.processor = processor;
		pm.forwards = forwards==null ? null : new HashMap<>(forwards);
		pm.target = target;
		pm.serializeAll = serializeAll;
		pm.accepts = accepts;
		pm.contentType = contentType;
		return pm;
	}
}
