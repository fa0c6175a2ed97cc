/*
 * Extends HttpRequestContext with a Class and a Method, exposed through two getters.
 */
package net.galnenia.commons.util.io;

import java.lang.reflect.Method;

/**
 * 调用远程Http接口请求上下文
 */
public interface InvokeHttpRequestContext extends HttpRequestContext{
	public Class<?> getInvokeClass();

	public Method getInvokeMethod();
}
