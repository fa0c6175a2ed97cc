/*
 * Declares a lookup that yields the transformer for a request; the filter treats a null result as
 * meaning it does not apply.
 */
package net.galnenia.arachne.urltransform;

import javax.servlet.http.HttpServletRequest;

public interface UrlTransformerFactory {
	UrlTransformer getTransformer(HttpServletRequest request);
}
