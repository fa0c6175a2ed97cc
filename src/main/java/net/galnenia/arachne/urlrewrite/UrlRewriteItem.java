/*
 * Declares a contract that turns a request, a set of parameter names, a prefix and an extension
 * into one string.
 */
package net.galnenia.arachne.urlrewrite;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface UrlRewriteItem {
	String toString(HttpServletRequest request , Set<String> params,String prefix , String extendName);
}
