/*
 * Declares a contract that builds one UrlRewriteItem from an expression string.
 */
package net.galnenia.arachne.urlrewrite;

public interface UrlRewriteItemFactory {
	UrlRewriteItem create(String expression);
}
