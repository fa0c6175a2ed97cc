/*
 * Abstract output sink for rendering a forwarded page: subclasses supply write, getWriter,
 * variable evaluation and include, and the Appendable methods, writeln and the js/css imports all
 * funnel into write(String). start, endHead and end bracket a page; when action is true, start
 * emits the client bootstrap (language, the two base scripts, and Cyan.Arachne settings read from
 * PageConfig and the request context), and end emits the form's action script and the serialized
 * form. The interceptors from PageConfig run after the built-in output in start and end.
 * setContext must be called before start, end or any import, because those methods dereference the
 * request context, which starts null. importJs and importCss share one set of written paths, so
 * each path is written at most once per context.
 */
package net.galnenia.arachne;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import net.galnenia.arachne.result.ForwardProcessor;
import net.galnenia.arachne.urltransform.UrlTransformer;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.json.JsonSerializer;
import net.galnenia.commons.util.language.Language;

public abstract class ForwardContext implements Appendable{
	private ForwardProcessor processor;
	/**
	 * Paths already written by importJs or importCss. It is created lazily on the first import, so
	 * it stays null when nothing is imported.
	 */
	private Set<String> files;
	private RequestContext context;
	private String path;
	/**
	 * Root for the built-in client scripts. start appends /base.js and /arachne.js to it, so
	 * change it before start is called.
	 */
	private String jsPath="/cyan/client";
	/**
	 * Read once in the constructor; null means start, endHead and end run no interceptors.
	 */
	private ForwardInterceptor[] interceptors;
	protected ForwardContext(ForwardProcessor processor,String path){
		this.processor=processor;
		this.path=path;
		this.interceptors=PageConfig.getForwardInterceptors();
	}
	
	/**
	 * Package-private and must run before start, end, importJs or importCss, all of which call
	 * into the context.
	 */
	void setContext(RequestContext context) {
		this.context = context;
	}

	/**
	 * 得到内客脚本的根路径。
	 * @return jsPath
	 */
	public String getJsPath() {
		return jsPath;
	}
	
	/**
	 * 设置内客脚本的根路径，默认为/cyan/client。
	 * @param jsPath
	 */
	public void setJsPath(String jsPath) {
		this.jsPath = jsPath;
	}
	
	/**
	 * 输出文本。
	 * @param text 文本
	 * @throws IOException  IO异常
	 */
	public abstract void write(String text) throws IOException;
	
	/**
	 * 得到一个 PrintWriter对象，使用此对象可以直接输出文本。
	 * @return PrintWriter对象
	 * @throws IOException  IO异常
	 */
	public abstract PrintWriter getWriter() throws IOException;
	
	/**
	 * All three append overloads route through write(String), so a subclass only has to implement
	 * write to be usable as an Appendable.
	 */
	@Override
	public  Appendable append(CharSequence csq) throws IOException {
		write(StringUtils.toString(csq));
		return this;
	}
	
	@Override
	public  Appendable append(CharSequence csq, int start, int end) throws IOException {
		// end is exclusive, as with CharSequence.subSequence; out-of-range indices throw before
		// anything is written.
		write(csq.subSequence(start, end).toString());
		return this;
	}
	
	@Override
	public  Appendable append(char c) throws IOException {
		write(Character.toString(c));
		return this;
	}
	
	/**
	 * 输出文本。
	 * @param buffer 缓存
	 * @throws IOException  IO异常
	 */
	public void write(StringBuilder buffer) throws IOException{
		write(buffer.toString());
	}
	
	/**
	 * 输出一行文本。
	 * @param s 文本
	 * @throws IOException  IO异常
	 */
	public void writeln(String s) throws IOException{
		write(s);
		write("\n");
	}
	
	/**
	 * 输出一行文本。
	 * @param buffer 缓存
	 * @throws IOException  IO异常
	 */
	public void writeln(StringBuilder buffer) throws IOException{
		write(buffer.toString());
		write("\n");
	}
	
	/**
	 * 在模板变量中设置一个变量值。
	 * @param name 变量名
	 * @param value 变量值
	 * @throws Exception  异常
	 */
	public abstract void setVariable(String name, Object value) throws Exception;
	
	/**
	 * 在模板变量中得到一个变量值。
	 * @param expression 表达式
	 * @return 变量值
	 * @throws Exception  异常
	 */
	public abstract Object eval(String expression)throws Exception;
	
	/**
	 * 表达式计算。
	 * @param expression 表达式
	 * @param obj 根对像
	 * @return 变量值
	 * @throws Exception  异常
	 */
	public abstract Object eval(String expression,Object obj)throws Exception;
	
	/**
	 * 包含另一个模板文件。
	 * @param path 模板文件相对路径
	 * @throws Exception  异常
	 */
	public abstract void include(String path) throws Exception;
	
	/**
	 * Returns whether the path was already recorded, and records it if not. Example:
	 * importJs("/a.js") called twice writes one script tag. Paths are compared as raw strings, so
	 * "/a.js" and "/a.js?v" count as different files.
	 */
	private boolean containsFile(String file){
		if(files==null){
			files=new HashSet<String>();
		}else if(files.contains(file)){
			return true;
		}
		
		files.add(file);
		return false;
	}
	
	/**
	 * 导入一个js文件，可以多次调用。
	 * @param path 本地js文件绝对URI
	 * @throws IOException IO异常
	 */
	public void importJs(String path) throws IOException{
		if(!containsFile(path)){
			write("<script src=\"");
			// The path is resolved through PageConfig.getContextPath, then passed through the
			// request's URL transformer before being written as the src.
			write(context.transformUrl(PageConfig.getContextPath(path)));
			write("\"></script>\n");
		}
	}
	
	/**
	 * 导入一个css，可以多次调用。
	 * @param path 本地CSS文件的绝对URI
	 * @throws IOException IO异常
	 */
	public void importCss(String path) throws IOException{
		if(!containsFile(path)){
			write("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			write(context.transformUrl(PageConfig.getContextPath(path)));
			write("\">\n");
		}
	}
	
	/**
	 * 页面开始时会调用此方法。
	 * @param action 是否是ACTION
	 * @throws Exception 异常
	 */
	public void start(boolean action) throws Exception{
		// When action is false, no script output is written, but the interceptors below still run.
		if(action){
			Language language=Language.getLanguage();
			if(language!=null){
				write("\n<script>\n");
				write("window.languageForCyan$=\"");
				write(language.getName());
				write("\";\n");
				write("</script>\n");
			}
			
			// base.js is imported before arachne.js. Because imports are deduplicated, a second
			// call to start skips these tags but writes the language and settings blocks again.
			importJs(jsPath+"/base.js");
			importJs(jsPath+"/arachne.js");
			
			write("\n<script>\n");
			write("Cyan.Arachne.uriSeparator=\"");
			write(PageMethod.URISEPARATOR);
			write("\";\n");
			
			write("Cyan.Arachne.postfix=\"");
			write(PageConfig.getPostfix());
			write("\";\n");
			
			String websocket=PageConfig.getWebsocket();
			// The optional settings (websocket, contextPath, referer, websocket cookie name) are
			// omitted entirely when empty.
			if(!StringUtils.isEmpty(websocket)){
				write("Cyan.Arachne.websocket=\"");
				write(PageConfig.getWebsocket());
				write("\";\n");
			}
			
			write("Cyan.Arachne.formURI=\"");
			write(context.transformUrl(context.getFormClassInfo().getUrl()));
			write("\";\n");
			
			String contextPath=context.getContextPath();
			if(!StringUtils.isEmpty(contextPath)){
				write("Cyan.Arachne.contextPath=\"");
				write(contextPath);
				write("\";\n");
			}
			
			String referer=context.getReferer();
			if (!StringUtils.isEmpty(referer)) {
				write("Cyan.Arachne.referer=\"");
				// The referer goes through HtmlUtils.escapeString before it is placed inside the
				// quotes; the other quoted settings are written as they are.
				write(HtmlUtils.escapeString(referer));
				write("\";\n");
			}			
			
			write("Cyan.Arachne.sessionCookieName=\"");
			write(PageConfig.getSessionCookieName());
			write("\";\n");
			
			// Booleans and fileMaxSize are written without quotes, so they become JavaScript
			// literals rather than strings.
			write("Cyan.Arachne.sessionCookieHttpOnly=");
			write(Boolean.toString(PageConfig.isSessionCookieHttpOnly()));
			write(";\n");		
			
			write("Cyan.Arachne.checkCsrf=");
			write(Boolean.toString(PageConfig.isCheckCsrf()));
			write(";\n");			
			
			String websocketSessionCookieName=PageConfig.getWebsocketSessionCookieName();
			if(!StringUtils.isEmpty(websocketSessionCookieName)){
				write("Cyan.Arachne.websocketSessionCookieName=\"");
				write(websocketSessionCookieName);
				write("\";\n");
			}
			
			write("Cyan.Arachne.fileMaxSize=");
			write(Long.toString(PageConfig.getFileMaxSize()));
			write(";\n");
			
			UrlTransformer urlTransformer=context.getUrlTransformer();
			if(urlTransformer!=null){
				Object param=urlTransformer.getParam();
				if(param!=null){
					write("Cyan.urlTransformParm=");
					// toJson appends into the fresh StringBuilder and returns it, and
					// write(StringBuilder) then sends its text unquoted as a JSON literal.
					write(JsonUtils.toJson(param, new StringBuilder(), false));
					write(";\n");
				}
				
				String js=urlTransformer.getTransformJs();
				if(!StringUtils.isEmpty(js)){
					importJs(js);
				}
			}
			
			write("</script>\n");
		}
		// Interceptors run in array order after the built-in output, for both action and
		// non-action pages.
		if(interceptors!=null){
			for(ForwardInterceptor interceptor:interceptors){
				interceptor.start(this, action);
			}
		}
	}

	/**
	 * 页在的HEAD结束前调用此方法。
	 * @param action 是否是ACTION
	 * @throws Exception 异常
	 */
	public void endHead(boolean action) throws Exception {
		if(interceptors!=null){
			for(ForwardInterceptor interceptor:interceptors){
				// An AbstractMethodError, which the JVM throws when an interceptor class has no
				// implementation of endHead, is logged under the interceptor's class name and the
				// loop continues. Any other exception propagates.
				try{
					interceptor.endHead(this, action);
				}catch(AbstractMethodError ex){
					ExceptionUtils.logException(interceptor.getClass().getName(), ex);
				}
			}
		}
	}

	
	/**
	 * 页面结束时会调用此方法。
	 * @param action 是否是ACTION
	 * @throws Exception 异常
	 */	
	public void end(boolean action) throws Exception{
		if(action){
			// This serializer is created with toString/valueOf generation on, unlike the toJson
			// call in start.
			final JsonSerializer jsonSerializer = JsonUtils.getJsonSerializer(true);
			writeln("<script>");
			// The form class's action script is written before Cyan.Arachne.form is assigned,
			// inside the same script block.
			write(context.getFormClassInfo().getActionScript());	
			write("Cyan.Arachne.form=");
			write(jsonSerializer.serialize(context.getForm()).toString());
			writeln(";\n</script>");
		}
		if(interceptors!=null){
			// Unlike endHead, start and end let any error from an interceptor end the loop.
			for(ForwardInterceptor interceptor:interceptors){
				interceptor.end(this, action);
			}
		}
	}
	
	/**
	 * 得到当前forward处理器。
	 * @return forward处理器,不要做强制转换
	 */
	public <T extends ForwardProcessor> T getProcessor() {
		// Unchecked cast. A T that does not match the actual processor fails with a
		// ClassCastException at the caller's assignment, not here.
		return (T)processor;
	}
	
	/**
	 * 得到当前请求上下文对像。
	 * @return 请求上下文对像
	 */
	public RequestContext getRequestContext() {
		return context;
	}

	/**
	 * 得到当前的forward路径。
	 * @return forward路径
	 */
	public String getPath() {
		return path;
	}
}
