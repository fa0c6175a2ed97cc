/*
 * Handles a URL rewrite match by forwarding the request inside the container to the rewritten URL
 * through its RequestDispatcher.
 */
package net.galnenia.arachne.urlrewrite;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.StringUtils;

public class BaseRewriterResult implements UrlRewriterResult {
	protected String rewriteUrl;

	public BaseRewriterResult(String rewriteUrl) {
		this.rewriteUrl = rewriteUrl;
	}

	public String getRewriteUrl() {
		return this.rewriteUrl;
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// An empty or null rewrite URL does nothing, leaving the response untouched.
		if(!StringUtils.isEmpty(rewriteUrl)) {
			req.getRequestDispatcher(rewriteUrl).forward(req, resp);
		}
	}

}
