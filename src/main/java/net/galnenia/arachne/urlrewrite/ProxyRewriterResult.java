/*
 * Handles a URL rewrite match by proxying the request to another URL via HttpProxyRewriter.
 */
package net.galnenia.arachne.urlrewrite;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.io.HttpProxyRewriter;

public class ProxyRewriterResult implements UrlRewriterResult {
	protected String redirectUrl;

	public ProxyRewriterResult(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getRedirectUrl() {
		return this.redirectUrl;
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Unlike the sibling results, nothing checks the URL for emptiness before proxying.
		new HttpProxyRewriter(redirectUrl).rewrite(req, resp);
	}

}
