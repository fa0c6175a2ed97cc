/*
 * Response-based comet implementation that sends UTF-8 JavaScript content and whose close does
 * nothing.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.io.Mime;

public class XmlHttpCometImpl extends ResponseCometImpl {

	
	public XmlHttpCometImpl(HttpServletResponse response) throws IOException {
		super(response);
		
		// Set after the superclass constructor has run.
		response.setContentType(Mime.getJsContentType("UTF-8"));
	}

	@Override
	public void close() throws Exception {
	}

}
