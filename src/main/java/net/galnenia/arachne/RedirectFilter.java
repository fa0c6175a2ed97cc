/*
 * Turns one URL string into another; implementations may throw any exception.
 */
package net.galnenia.arachne;

public interface RedirectFilter {
	String filter(String url) throws Exception;
}
