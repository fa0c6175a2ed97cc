/*
 * Serializes objects to JSON for page responses. sendJson can wrap the value in a ResultObject,
 * which holds the error message and component for a PageError and the result otherwise. It then
 * writes either a Cyan.Arachne.createError(...) call for an ajax PageError, or plain JSON. toJson
 * and both getJsonSerializer factories configure JsonSerializer from PageConfig.
 */
package net.galnenia.arachne;

import javax.servlet.http.HttpServletRequest;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.json.JsonSerializer;

public final class JsonUtils {
	private JsonUtils(){}
	
	/**
	 * 得到json返回数据的回调名。
	 * 
	 * @param request 请求
	 * @return 返回数据的回调名
	 */
	public static String getCallbackName(HttpServletRequest request){
		return request.getParameter("$$callback$$");
	}
	
	
	/**
	 * 发送对像。
	 * 
	 * @param obj 对像
	 * @param writer 输出writer
	 * @param ajax 是否是ajax
	 * @param request 请求
	 * @throws Exception 异常
	 */
	public static void sendJson(Object obj,Appendable writer,boolean ajax,HttpServletRequest request) throws Exception{
		// The ajax header is ORed in, so it can turn ajax on but never off.
		ajax|="true".equals(RequestContext.getHeader(request, "ajax"));
		boolean wrap="true".equals(RequestContext.getHeader(request, "wrap"));
		sendJson(obj, writer, ajax, wrap);
	}
	
	/**
	 * 发送对像。
	 * 
	 * @param obj 对像
	 * @param writer 输出writer
	 * @param ajax 是否是ajax
	 * @param wrap 是否包装数据
	 * @throws Exception 异常
	 */
	@SuppressWarnings("unchecked")
	public static void sendJson(Object obj,Appendable writer,boolean ajax,boolean wrap) throws Exception{
		// Wrapping happens first, so with wrap set a PageError becomes a ResultObject and is
		// written as JSON, not through the createError branch below.
		if(wrap){
			ResultObject<Object> resultObject=new ResultObject<Object>();
			if(obj instanceof PageError){
				resultObject.setError(((PageError) obj).getMessage());
				resultObject.setComponent(((PageError) obj).getComponent());
			}else{
				resultObject.setResult(obj);
			}
			obj=resultObject;
		}
		// The message, component and log are each escaped and written as three quoted string
		// arguments.
		if(ajax && obj instanceof PageError){
			writer.append("Cyan.Arachne.createError(\"");
			writer.append(HtmlUtils.escapeString(((PageError) obj).getMessage()));
			writer.append("\",\"");
			writer.append(HtmlUtils.escapeString(((PageError) obj).getComponent()));
			writer.append("\",\"");
			writer.append(HtmlUtils.escapeString(((PageError) obj).getLog()));
			writer.append("\")");
		}else{
			JsonUtils.toJson(obj, writer, ajax);
		}
	}
	

	public static <T extends Appendable> T toJson(Object obj,T appendable,boolean generateToStringAndValueOf) throws Exception{
		StringBuilder buffer;
		// A StringBuilder target is written into directly; any other Appendable receives the text
		// in one append after serialization finishes.
		if(appendable instanceof StringBuilder){
			buffer=(StringBuilder)appendable;
		}else{
			buffer=new StringBuilder();
		}

		// Requires a current RequestContext with a page method. When that method serializes
		// everything, no ignore filter is applied.
		JsonSerializer jsonSerializer=new JsonSerializer(buffer,RequestContext.getContext().getPageMethod().isSerializeAll()?null:PageConfig.getIgnoreFilter());

		jsonSerializer.setConfig(PageConfig.getBeanSerializeConfig());
		jsonSerializer.setGenerateToStringAndValueOf(generateToStringAndValueOf);
		jsonSerializer.serialize(obj);
		if(!(appendable instanceof StringBuilder)){
			appendable.append(buffer.toString());
		}
		return appendable;
	}
	
	/**
	 * Unlike toJson, these factories always apply the ignore filter and do not consult the
	 * request.
	 */
	public static JsonSerializer getJsonSerializer(StringBuilder buffer,boolean generateToStringAndValueOf){
		JsonSerializer jsonSerializer=new JsonSerializer(buffer,PageConfig.getIgnoreFilter());

		jsonSerializer.setConfig(PageConfig.getBeanSerializeConfig());
		jsonSerializer.setGenerateToStringAndValueOf(generateToStringAndValueOf);
		return jsonSerializer;
	}
	
	public static JsonSerializer getJsonSerializer(boolean generateToStringAndValueOf){
		JsonSerializer jsonSerializer=new JsonSerializer(PageConfig.getIgnoreFilter());

		jsonSerializer.setConfig(PageConfig.getBeanSerializeConfig());
		jsonSerializer.setGenerateToStringAndValueOf(generateToStringAndValueOf);
		return jsonSerializer;
	}
	
}
