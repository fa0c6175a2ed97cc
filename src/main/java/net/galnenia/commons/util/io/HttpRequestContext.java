package net.galnenia.commons.util.io;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.Inputable;

/**
 * 本地对象HTTP请求上下文
 */
public interface HttpRequestContext {
	/**
	 * 获取请求对象
	 * @return 请求对象
	 */
	public HttpServletRequest getRequest();

	/**
	 * 获取回应对象
	 * @return 回应对象
	 */
	public HttpServletResponse getResponse();

	/**
	 * 获取请求内容
	 * @return 请求内容
	 */
	public Inputable getRequestBody();
}
