/*
 * Passes any request that carries a proxy-service header to HttpProxyRewriter, aimed at that
 * header's value joined with the request URI and query, and hands every other request on down the
 * chain. Only hosts named in the comma-separated init parameter hosts are allowed; a request for
 * any other host gets 403.
 */
package net.galnenia.arachne.exts;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.HttpProxyRewriter;

public class ProxyFilter implements Filter {

	private SSLSocketFactory sslSocketFactory;

	// the hosts that requests may be passed on to, from the init parameter "hosts"
	private final Set<String> hosts = new HashSet<String>();

	public ProxyFilter() {

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String s = filterConfig.getInitParameter("hosts");
		if (s != null) {
			// Lowercases and splits on commas with any surrounding spaces, so " A.com , b.org"
			// yields a.com and b.org; with no parameter the set stays empty and every proxied
			// request is refused.
			hosts.addAll(Arrays.asList(s.trim().toLowerCase().split("\\s*,\\s*")));
		}
	}

	/**
	 * Builds the factory on first call only; synchronized so concurrent callers share one
	 * instance.
	 */
	private synchronized SSLSocketFactory getSslSocketFactory() throws Exception {
		if (sslSocketFactory == null) {
			SSLContext context = SSLContext.getInstance("SSL");
			context.init(null, null, new SecureRandom());
			sslSocketFactory = context.getSocketFactory();
		}

		return sslSocketFactory;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
		String host = request.getHeader("proxy-service");

		if (!StringUtils.isEmpty(host)) {
			String servletPath = request.getRequestURI();
			String paramString = request.getQueryString();

			String u = host + servletPath;

			if (paramString != null) {
				u += "?" + paramString;
			}

			if (!hosts.contains(new URL(u).getHost().toLowerCase())) {
				((HttpServletResponse) res).sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			new HttpProxyRewriter(u, sslSocketFactory) {

				{
					setFollowRedirects(true);
				}

				@Override
				protected void copyInputHeader(String name, HttpServletRequest request, URLConnection conn) throws IOException {
					// Keeps the routing header itself from being sent upstream.
					if (!"proxy-service".equals(name)) {
						super.copyInputHeader(name, request, conn);
					}
				}
			}.rewrite((HttpServletRequest) req, (HttpServletResponse) res);
		} else {
			chain.doFilter(req, res);
		}
	}

	@Override
	public void destroy() {
	}

}
