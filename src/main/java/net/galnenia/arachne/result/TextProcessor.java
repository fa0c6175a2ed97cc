/*
 * Writes a result as text with the configured content type. Plain strings and values with no
 * stream form are converted to text, logged and sent through the writer; values that IOUtils can
 * turn into an Inputable are copied as raw bytes to the output stream.
 */
package net.galnenia.arachne.result;

import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.PageResultProcessor;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.io.Mime;

public class TextProcessor implements PageResultProcessor {
	private String contentType;
	/**
	 * When null, the charset falls back to PageConfig on every call.
	 */
	private String charset;

	public TextProcessor(String contentType) {
		this.contentType = contentType;
	}

	public TextProcessor(String contentType, String charset) {
		this.contentType = contentType;
		this.charset = charset;
	}

	@Override
	public void process(Object result, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		if(result != null) {
			// A charset given in the constructor overrides the global one; a null result sets no
			// content type and writes nothing.
			String charset = this.charset == null ? PageConfig.getCharset() : this.charset;
			resp.setContentType(Mime.getContentType(contentType, charset));
			Inputable input = null;
			// Strings skip createInput so they always take the logged text path.
			if(!(result instanceof String)) {
				input = IOUtils.createInput(result);
			}
			if(input == null) {
				String msg = DataConvert.toString(result);
				RequestContext.getContext().logResult(msg);
				Writer out = resp.getWriter();
				out.write(msg);
				out.flush();
			} else {
				OutputStream out = resp.getOutputStream();
				// Streamed bytes are not logged and are not re-encoded to the declared charset.
				input.writeTo(out);
				out.flush();
			}
		}
	}

}
