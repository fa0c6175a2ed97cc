/*
 * Serializes a result bean to XML using the content type and charset from the negotiated Accept.
 * The DOM is logged and then saved to the response output stream.
 */
package net.galnenia.arachne.result;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.io.Accept;
import net.galnenia.commons.util.xml.XmlBeanSerializer;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;

public class XmlResultSerializer implements ResultSerializer {
	/**
	 * Shared instance; the class holds no fields, so one object serves all requests.
	 */
	public static final XmlResultSerializer INSTANCE = new XmlResultSerializer();

	@Override
	public void serialize(Object result, Accept accept, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		String charset = accept.getCharset();
		resp.setContentType(accept.getContentType());
		// A method flagged serializeAll passes a null filter, so every property is written;
		// otherwise PageConfig's ignore filter drops some properties.
		Document doc = new XmlBeanSerializer(RequestContext.getContext().getPageMethod().isSerializeAll() ? null : PageConfig.getIgnoreFilter()).serialize(result).getDocument();
		RequestContext.getContext().logResult(doc);
		XmlUtils.saveDocument(resp.getOutputStream(), doc, charset);
	}
}
