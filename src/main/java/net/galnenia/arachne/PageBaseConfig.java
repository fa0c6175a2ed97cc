/*
 * Holds process-wide defaults for the page layer in static fields with plain getters and setters.
 * No setter validates or synchronizes, and the fields are not volatile, so a value written by one
 * thread is only sure to be seen by another when the calls are ordered by other means. Fields
 * without an initializer start at null or false.
 */
package net.galnenia.arachne;

public class PageBaseConfig {

	static String cometPostfix = "comet";
	static String websocket;
	static String charset;
	static String defaultMethod = "init";
	/**
	 * Starts at -1, and the setter stores any value, negative or zero included, without a range
	 * check.
	 */
	static long fileMaxSize = -1;
	static String sessionCookieName = "arachne_sessionid";
	static boolean sessionCookieHttpOnly = true;
	static int sessionTimeout = 60;
	/**
	 * Left unassigned, so CSRF checking is off until setCheckCsrf(true) is called.
	 */
	static boolean checkCsrf;
	static String websocketSessionCookieName;

	/**
	 * Package-private, so only code in this package can instantiate or subclass through this
	 * constructor; all state is static anyway.
	 */
	PageBaseConfig() {
	}

	public static String getCometPostfix() {
		return cometPostfix;
	}

	public static void setCometPostfix(String cometPostfix) {
		PageBaseConfig.cometPostfix = cometPostfix;
	}

	public static String getWebsocket() {
		return websocket;
	}

	public static void setWebsocket(String websocket) {
		PageBaseConfig.websocket = websocket;
	}

	public static String getCharset() {
		return charset;
	}

	public static void setCharset(String charset) {
		PageBaseConfig.charset = charset;
	}

	public static String getDefaultMethod() {
		return defaultMethod;
	}

	public static void setDefaultMethod(String defaultMethod) {
		PageBaseConfig.defaultMethod = defaultMethod;
	}

	public static long getFileMaxSize() {
		return fileMaxSize;
	}

	public static void setFileMaxSize(long fileMaxSize) {
		PageBaseConfig.fileMaxSize = fileMaxSize;
	}

	/**
	 * 获取当前会话编号的 cookie 名称
	 */
	public static String getSessionCookieName() {
		return sessionCookieName;
	}

	/**
	 * 设置当前会话编号的 cookie 名称
	 * 
	 * @param sessionCookieName
	 *            cookie 名称
	 */
	public static void setSessionCookieName(String sessionCookieName) {
		PageBaseConfig.sessionCookieName = sessionCookieName;
	}

	/**
	 * 会话编号的 cookie 是否仅用于服务器传输
	 */
	public static boolean isSessionCookieHttpOnly() {
		return sessionCookieHttpOnly;
	}

	/**
	 * 设置会话编号的 cookie 是否仅用于服务器传输
	 */
	public static void setSessionCookieHttpOnly(boolean httpOnly) {
		sessionCookieHttpOnly = httpOnly;
	}

	/**
	 * 获取会话失效的间隔时间，单位:分钟
	 */
	public static int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * 设置会话失效的间隔时间，单位:分钟
	 */
	public static void setSessionTimeout(int sessionTimeout) {
		PageBaseConfig.sessionTimeout = sessionTimeout;
	}
	
	/**
	 * 设置是否启用防跨站请求伪造检查
	 */
	public static void setCheckCsrf(boolean checkCsrf) {
		PageBaseConfig.checkCsrf = checkCsrf;
	}

	/**
	 * 是否启用防跨站请求伪造检查
	 */
	public static boolean isCheckCsrf() {
        return checkCsrf;
    }
	
	public static String getWebsocketSessionCookieName() {
		return websocketSessionCookieName;
	}

	public static void setWebsocketSessionCookieName(String websocketSessionCookieName) {
		PageBaseConfig.websocketSessionCookieName = websocketSessionCookieName;
	}
}
