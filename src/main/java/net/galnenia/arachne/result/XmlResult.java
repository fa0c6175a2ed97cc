/*
 * Lets a result supply its own DOM and charset to XmlProcessor, which uses the charset when it is
 * non-null.
 */
package net.galnenia.arachne.result;

import org.w3c.dom.Document;

public interface XmlResult {
	public Document toDocument() throws Exception;
	public String getCharset();
}
