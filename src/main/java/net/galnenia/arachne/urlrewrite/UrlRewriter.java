/*
 * Declares a contract that maps a request and response to a UrlRewriterResult and also exposes its
 * prefix.
 */
package net.galnenia.arachne.urlrewrite;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface UrlRewriter {
	UrlRewriterResult rewrite(HttpServletRequest request,HttpServletResponse response);
	String getPrefix();
}
