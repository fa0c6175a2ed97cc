/*
 * Writes a result as XML. Character sequences are logged and written as text; values that IOUtils
 * can stream are copied as bytes; anything else becomes a DOM that is logged and saved in the
 * chosen charset. The charset comes from an XmlResult when it supplies one, otherwise from
 * PageConfig.
 */
package net.galnenia.arachne.result;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.PageResultProcessor;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.xml.XmlBeanSerializer;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;

public class XmlProcessor implements PageResultProcessor<Object> {

	@Override
	public void process(Object result, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String charset = this.getCharset(result);
		// Unlike TextProcessor, a null result still gets an XML content type, and then takes the
		// DOM path.
		charset = charset == null ? PageConfig.getCharset() : charset;
		resp.setContentType(Mime.getXmlContentType(charset));

		if(result instanceof CharSequence) {
			RequestContext.getContext().logResult(result);
			// Setting the encoding before getWriter() makes the writer produce the declared
			// charset.
			resp.setCharacterEncoding(charset);
			resp.getWriter().write(result.toString());
		} else {
			Inputable input = IOUtils.createInput(result);
			if(input == null) {
				Document doc = toDocument(result);
				RequestContext.getContext().logResult(doc);
				XmlUtils.saveDocument(resp.getOutputStream(), doc, charset);
			} else {
				OutputStream out = resp.getOutputStream();
				input.writeTo(out);
				out.flush();
			}
		}
	}

	/**
	 * DOM documents pass through unchanged, XmlResult builds its own, and other beans are
	 * serialized with PageConfig's ignore filter.
	 */
	protected Document toDocument(Object obj) throws Exception {
		if(obj instanceof Document) {
			return (Document)obj;
		} else if(obj instanceof XmlResult) {
			return ((XmlResult)obj).toDocument();
		} else {
			return new XmlBeanSerializer(PageConfig.getIgnoreFilter()).serialize(obj).getDocument();
		}
	}

	/**
	 * Subclasses may override this; a null return selects the PageConfig charset.
	 */
	protected String getCharset(Object obj) throws Exception {
		if(obj instanceof XmlResult) {
			return ((XmlResult)obj).getCharset();
		} else {
			return null;
		}
	}

}
