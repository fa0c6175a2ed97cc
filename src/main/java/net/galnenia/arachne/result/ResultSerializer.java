/*
 * Contract for writing a result to the response in a format negotiated from the request's Accept
 * data; XmlResultSerializer implements it for XML.
 */
package net.galnenia.arachne.result;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.io.Accept;

public interface ResultSerializer {
	public void serialize(Object result, Accept accept, HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
