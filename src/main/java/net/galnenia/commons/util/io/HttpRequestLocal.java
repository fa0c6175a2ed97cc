package net.galnenia.commons.util.io;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.ThreadUtils;

/**
 * 请求本地对象工具类
 */
public final class HttpRequestLocal {
	/**
	 * 工具类方法不允许实例化
	 */
	private HttpRequestLocal() {

	}

	/**
	 * 线程局部对象
	 */
	private static final ThreadLocal<HttpRequestContext> local = new ThreadLocal<HttpRequestContext>();

	/**
	 * 获取请求线程对象
	 * @return 请求线程对象
	 */
	public static HttpRequestContext get() {
		// Null when nothing was set on this thread.
		return local.get();
	}

	/**
	 * 设置请求线程对象
	 * @param context 请求线程对象
	 */
	public static void set(final HttpRequestContext context) {
		local.set(context);
	}

	/**
	 * 设置请求线程对象
	 * @param request 请求对象
	 * @param response 回应对象
	 */
	public static void set(final HttpServletRequest request, final HttpServletResponse response) {
		set(new BaseHttpRequestContext(request, response));
	}

	/**
	 * 设置请求线程对象
	 * @param request 请求对象
	 * @param response 回应对象
	 * @param requestBody 请求内容
	 */
	public static void set(final HttpServletRequest request, final HttpServletResponse response, final Inputable requestBody) {
		set(new BaseHttpRequestContext(request, response, requestBody));
	}

	/**
	 * 从当前线程中移除请求对象
	 */
	public static void remove() {
		// Pooled servlet threads keep the value until removed, so call this when the request ends.
		local.remove();
	}

	/**
	 * 获取指定线程中的请求对象
	 * @param thread 线程对象。
	 * @return 请求对象
	 */
	public static HttpRequestContext get(final Thread thread) {
		// Reads another thread's value through ThreadUtils rather than the calling thread's own.
		return ThreadUtils.get(local, thread);
	}
}
