/*
 * Collects JavaScript statements for the current request in a StringBuilder, and in process writes
 * them to the response, followed by an optional JSON result. Each page has a window expression.
 * getParent and getFrame return child pages whose expression extends the parent's and whose buffer
 * is the root page's buffer, so statements from any child end up in one script. execute appends a
 * statement directly for "window" and wraps it in eval for any other target. The messaging and
 * navigation helpers build on execute. alert and alert0 append directly, so they ignore the window
 * target. The component getters resolve models from the request form by expression.
 */
package net.galnenia.arachne;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.components.BasePageComponent;
import net.galnenia.arachne.components.PageComponent;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.json.JsonSerializer;

public class HtmlPage {
	/**
	 * Only the root page allocates this; child pages use the root's buffer.
	 */
	private StringBuilder buffer;
	/**
	 * JavaScript expression for the target window; a page created from a request starts as
	 * "window".
	 */
	private String window;
	private HtmlPage parent;
	private RequestContext context;
	/**
	 * true selects an HTML content type in process and false a JavaScript one. The request
	 * constructor clears it when the accept value is JSON or JavaScript, and child pages inherit
	 * it.
	 */
	private boolean iframe=true;
	private Object result;
	
	HtmlPage(RequestContext context){
		this.context=context;
		window="window";
		String accept=context.getAccept();
		if(Mime.isJson(accept) || Mime.isJavascript(accept)){
			iframe=false;
		}
	}
	
	/**
	 * Child page: it shares the parent's context and iframe flag, and gets its buffer through the
	 * parent chain.
	 */
	private HtmlPage(String window,HtmlPage parent){
		this.window=window;
		this.parent=parent;
		context=parent.context;
		iframe= parent.iframe;
	}
	
	/**
	 * Standalone page with its own buffer and a JavaScript content type; JavaScriptCallback
	 * creates pages this way.
	 */
	HtmlPage(String window,RequestContext context){
		this.window=window;
		iframe=false;
		this.context=context;
	}
	
	/**
	 * Returns null when RequestContext.getContext() returns null.
	 */
	public static HtmlPage getPage(){
		RequestContext context=RequestContext.getContext();
		if(context!=null){
			return context.getHtmlPage();
		}
		return null;
	}
	
	/**
	 * Output is the buffer text, then either "(" + JSON + ");" when a result is set, or a single
	 * ";" when it is not. Example: buffer "f();\n" with result 5 gives f();\n;(5);. An empty
	 * buffer with result 5 gives (5);, because the separating ";" is written only after non-empty
	 * text.
	 */
	void process(HttpServletResponse response) throws Exception{
		StringBuilder buffer=getBuffer();
		response.setCharacterEncoding("UTF-8");
		
		if(iframe){
			response.setContentType(Mime.getHtmlContentType("UTF-8"));
		}else{
			response.setContentType(Mime.getJsContentType("UTF-8"));
		}
		
		PrintWriter writer=response.getWriter();
		writer.write(buffer.toString());
		
		if(result!=null){
			if(buffer.length()>0){
				writer.write(";");
			}
			writer.write("(");
			// ajax is forced true here, and the request argument is null.
			JsonUtils.sendJson(result, writer, true, null);
			writer.write(");");
		}else{
			writer.write(";");
		}
		
		writer.flush();
	}

	
	/**
	 * Walks up to the root, so every page in a parent/frame chain appends to one buffer. The root
	 * creates the buffer on first use.
	 */
	StringBuilder getBuffer(){
		if(parent!=null){
			return parent.getBuffer();
		}else if(buffer==null){
			buffer=new StringBuilder();
		}
		return buffer;
	}
	
	private void println(String s){
		getBuffer().append(s).append("\n");
	}
	
	public HtmlPage getParent(){
		// Example: on the root page, getParent().getParent() targets window.parent.parent.
		return new HtmlPage(window+".parent",this);
	}
	
	public HtmlPage getFrame(String name){
		// Example: getFrame("main") on the root page targets window.frames["main"].
		return new HtmlPage(window+".frames[\""+name+"\"]",this);
	}
	
	public HtmlPage getOpener(){
		return null;
	}
	
	/**
	 * Example: execute("x=1") on the root page appends x=1;, while on getParent() it appends
	 * window.parent.eval("x=1");, with s escaped.
	 */
	public void execute(String s){
		if("window".equals(window)){
			println(s+";");
		}else{
			println(window+".eval(\""+HtmlUtils.escapeString(s)+"\");");
		}
	}	
	
	
	public static String getComponentScript(String name){
		return "Cyan.$('"+name+"')";
	}
	
	public void setValue(String name,Object value) throws Exception{
		// The value is serialized to JSON without toString/valueOf generation, and the call is
		// then routed through execute. Example: setValue("n","a") on the root page appends
		// Cyan.$$$('n').setValue("a");.
		StringBuilder buffer=new StringBuilder("Cyan.$$$('"+name+"').setValue(");
		
		JsonUtils.toJson(value, buffer, false);
		
		buffer.append(")");
		
		execute(buffer.toString());
	}
	
	/**
	 * Unlike execute, a non-root target is handled by prefixing the window expression, for example
	 * window.parent.f(...), rather than by eval. The serializer writes straight into the shared
	 * buffer.
	 */
	public void invoke(String method,Object...args){
        if(!"window".equals(window)){
            getBuffer().append(window).append(".");
        }
		
		try {
			JsonSerializer jsonSerializer=JsonUtils.getJsonSerializer(getBuffer(), true);
			jsonSerializer.executeJsMethod(method, args).getBuffer().append(";\n");
		} catch (Exception e) {
			ExceptionUtils.wrapException(e);
		}
	}
	
	/**
	 * Returns the call text instead of buffering it, using its own serializer with
	 * toString/valueOf generation on. It returns null if wrapException returns.
	 */
	public String getInvokeScript(String method,Object...args){
        if(!"window".equals(window)){
        	method=window+"."+method;
        }
		
		try {
			JsonSerializer jsonSerializer=new JsonSerializer(PageConfig.getIgnoreFilter());
			jsonSerializer.setConfig(PageConfig.getBeanSerializeConfig());
			jsonSerializer.setGenerateToStringAndValueOf(true);
			
			return jsonSerializer.executeJsMethod(method, args).toString();
		} catch (Exception e) {
			ExceptionUtils.wrapException(e);
		}
		return null;
	}
	
	public void close(){
	}
	
	public void refresh(){
		execute("location.reload()");
	}
	
	public void redirect(String url){
		execute("location.href=\""+HtmlUtils.escapeString(url)+"\"");
	}
	
	public void alert(String message,Object...args){
		// The message is localized through the request context with args, then escaped.
		println("alert(\""+HtmlUtils.escapeString(context.getMessage(message, args))+"\");");
	}
	
	public void alert0(String message){
		println("alert(\""+HtmlUtils.escapeString(message)+"\");");
	}
	
	/**
	 * A null component selects the one-argument client call; otherwise the component name is
	 * passed as a second string. The 0 variants use the text as given, with no localization.
	 */
	public void message(String message,String component,Object...args){
		message=HtmlUtils.escapeString(context.getMessage(message, args));
		if(component==null){
			execute("Cyan.Arachne.message(\""+message+"\")");
		}else{
			execute("Cyan.Arachne.message(\""+message+"\",\""+component+"\")");
		}
	}
	public void message0(String message,String component){
		if(component==null){
			execute("Cyan.Arachne.message(\""+HtmlUtils.escapeString(message)+"\")");
		}else{
			execute("Cyan.Arachne.message(\""+HtmlUtils.escapeString(message)+"\",\""+component+"\")");
		}
	}
	
	public void error(String message,String component,Object...args){
		message=HtmlUtils.escapeString(context.getMessage(message, args));
		if( component==null){
			execute("Cyan.Arachne.error(\""+message+"\")");
		}else{
			execute("Cyan.Arachne.error(\""+message+"\",\""+component+"\")");
		}
	}
	
	public void error0(String message,String component){
		message=HtmlUtils.escapeString(message);
		if( component==null){
			execute("Cyan.Arachne.error(\""+message+"\")");
		}else{
			execute("Cyan.Arachne.error(\""+message+"\",\""+component+"\")");
		}
	}
	
	/**
	 * Instantiates c. If the expression's declared type is assignable to the model type registered
	 * for c, the form's current value becomes the model, and when that value is null a new
	 * instance is created and stored back into the form. If the types do not match, no model is
	 * set.
	 */
	public <C extends PageComponent> C getComponent(String expression,Class<C> c) throws Exception{
		PageComponent component=c.newInstance();
		component.setExpression(expression);
		TypeValue typeValue=BeanUtils.getExpressionTypeValue(expression, context.getForm(), true);
		
		Class<?> modeType=typeValue.getType();
		if(PageConfig.getModelType(c).isAssignableFrom(modeType)){
			Object model=typeValue.getValue();
			if(model==null){
				// Requires an accessible no-argument constructor on the declared type.
				model=modeType.newInstance();
				BeanUtils.setExpressionValue(expression, context.getForm(), model);
			}
			component.setModel(model);
		}
		return (C)component;
	}
	
	/**
	 * The component class is looked up by the expression's type. Without a registered class it
	 * falls back to BasePageComponent and a null model stays null. With a registered class, a null
	 * model is replaced by a new instance stored back into the form.
	 */
	public <C extends PageComponent> C getComponent(String expression) throws Exception{
		TypeValue typeValue=BeanUtils.getExpressionTypeValue(expression,  context.getForm(), true);
		
		Class<?> modeType=typeValue.getType();
		Object model=typeValue.getValue();
		Class<?> c=PageConfig.getComponent(modeType);
		if(c==null){
			c=BasePageComponent.class;
		}else if(model==null){
			model=modeType.newInstance();
			BeanUtils.setExpressionValue(expression,  context.getForm(), model);
		}
		C component=(C)c.newInstance();
		component.setExpression(expression);
		component.setModel(model);
		return component;
	}

	
	/**
	 * Never creates a model; a null value stays null.
	 */
	public BasePageComponent getBaseComponent(String expression) throws Exception{
		TypeValue typeValue=BeanUtils.getExpressionTypeValue(expression,  context.getForm(), true);
		Object model=typeValue.getValue();
	
		BasePageComponent component=new BasePageComponent();
		component.setExpression(expression);
		component.setModel(model);
		return component;
	}

	public void setResult(Object result) {
		this.result = result;
	}
	
}
