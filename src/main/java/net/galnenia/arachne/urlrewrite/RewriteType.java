package net.galnenia.arachne.urlrewrite;

/**
 * How a matched rewrite is carried out.
 */
public enum RewriteType {
	/**
	 * 转向
	 */
	REWRITE,
	/**
	 * 重定向
	 */
	REDIRECT,
	/**
	 * 代理
	 */
	PROXY
}
