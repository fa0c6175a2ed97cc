/*
 * Forward processor, registered with "docp", that converts HTML input to a Word document through
 * OfficeUtils.htmlToWord and sends it as a download. The download name comes from the FILE_NAME
 * request attribute, which setFileName must store before the forward runs.
 */
package net.galnenia.arachne.exts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.activex.OfficeUtils;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.result.ProteusForwardProcessor;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.io.WebUtils;

public class WordProteusForwardProcessor extends ProteusForwardProcessor {

	public static final String FILE_NAME = "cyan.arachne.doc.fileName";

	public WordProteusForwardProcessor() {
		// Also sets the inherited transform flag.
		super("docp");
		transform = true;
	}

	@Override
	protected String getCharset() {
		return "UTF-8";
	}

	@Override
	protected void transform(Inputable in, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Inputable doc = OfficeUtils.htmlToWord(in);

		String fileName = (String) request.getAttribute(FILE_NAME);

		// With no name, "exp.doc" is used. A name without a dot gets ".doc", so "report" becomes
		// "report.doc", while "report.xls" is left as it is.
		if (fileName == null) {
			fileName = "exp.doc";
		} else if (fileName.indexOf('.') < 0) {
			fileName += ".doc";
		}

		WebUtils.download(doc, fileName, response, request);
	}

	public static void setFileName(HttpServletRequest request, String fileName) throws Exception {
		request.setAttribute(FILE_NAME, fileName);
	}

	/**
	 * Uses the request held by the current RequestContext.
	 */
	public static void setFileName(String fileName) throws Exception {
		setFileName(RequestContext.getContext().getRequest(), fileName);
	}
}
