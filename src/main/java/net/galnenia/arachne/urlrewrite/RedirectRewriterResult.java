/*
 * Handles a URL rewrite match by sending the client a redirect to the configured URL through
 * WebUtils.
 */
package net.galnenia.arachne.urlrewrite;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.WebUtils;

public class RedirectRewriterResult implements UrlRewriterResult {
	protected String redirectUrl;

	public RedirectRewriterResult(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getRedirectUrl() {
		return this.redirectUrl;
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// An empty or null URL sends no redirect, so the request gets no response from this
		// result.
		if(!StringUtils.isEmpty(redirectUrl)) {
			WebUtils.sendRedirect(redirectUrl, req, resp);
		}
	}

}
