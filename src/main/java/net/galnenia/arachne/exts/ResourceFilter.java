/*
 * Servlet filter that answers resource requests itself and never passes them down the filter
 * chain. For .js and .css, the content comes from CharsetFileContainer, looked up by URI; any
 * other path is read from disk through PageConfig.getRealPath. Both branches reply 304 when
 * If-Modified-Since is not earlier than the resource's modification time. Otherwise they send
 * Last-Modified, a content type and the body, and 404 when the resource is missing.
 */
package net.galnenia.arachne.exts;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.CharsetFile;
import net.galnenia.arachne.CharsetFileContainer;
import net.galnenia.arachne.PageConfig;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;

public class ResourceFilter implements Filter {

	/**
	 * 20 * 60 = 1200 seconds, used as the Cache-Control max-age.
	 */
	private int maxAge = 20 * 60;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String s = filterConfig.getInitParameter("max-age");

		if (s != null) {
			try {
				// A value that cannot be parsed keeps 1200.
				maxAge = DataConvert.parseInt(s);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		try {
			String uri = WebUtils.getRequestURI(request);
			// Takes the text after the last dot, so "/js/app.min.js" gives "js"; a dot at index 0
			// is ignored.
			int index = uri.lastIndexOf('.');

			String ext = null;
			if (index > 0) {
				ext = uri.substring(index + 1);
			}

			if (ext != null && (ext.equalsIgnoreCase("js") || ext.equalsIgnoreCase("css"))) {
				CharsetFile f = CharsetFileContainer.getInstance().get(uri);

				if (f != null) {

					long lm = f.getLastModified();
					Date date = WebUtils.getIfModifiedSince(request);

					// The comparison is in milliseconds; a header time equal to or later than lm
					// counts as unchanged.
					if (date != null && lm <= date.getTime()) {
						response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						response.setHeader("Cache-Control", "private, max-age=" + maxAge);
						return;
					}

					// HTTP dates hold whole seconds. With lm = 10500 ms, sending 11500 lets the
					// client echo 11000, and 10500 <= 11000 yields a 304. Sending lm itself would
					// come back as 10000, which is below lm, so every request would get a full
					// response.
					WebUtils.setLastModified(response, new Date(lm + 1000L));

					String contextType;

					if (ext != null) {
						contextType = Mime.getContentTypeForExt(ext);
					} else {
						contextType = "text/plain";
					}

					// The UTF-8 charset matches the bytes encoded below.
					response.setContentType(Mime.getContentType(contextType, "UTF-8"));
					response.setHeader("Cache-Control", "private, max-age=" + maxAge);

					if (WebUtils.isGZipSupported(request)) {
						// Sends the gzip form held by the CharsetFile, with Content-Length set
						// from the byte array's length.
						byte[] data = f.getGzip();
						response.setHeader("Content-Encoding", "gzip");
						response.setContentLength(data.length);
						IOUtils.bytesToStream(data, response.getOutputStream());
					} else {
						byte[] data = f.getContent().getBytes("UTF-8");
						response.setContentLength(data.length);
						IOUtils.bytesToStream(data, response.getOutputStream());
					}

				} else {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}
			} else {
				// All other extensions, and paths with no extension, are served from the file
				// system.
				File f = new File(PageConfig.getRealPath(uri));

				if (f.exists()) {

					long lm = f.lastModified();
					Date date = WebUtils.getIfModifiedSince(request);

					if (date != null && lm <= date.getTime()) {
						response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						response.setHeader("Cache-Control", "private, max-age=" + maxAge);
					} else {
						WebUtils.setLastModified(response, new Date(lm + 1000L));

						String contextType = null;

						if (ext != null) {
							contextType = Mime.getContentTypeForExt(ext);
						}

						// When no type is found for the extension, no content type is set.
						if (contextType != null) {
							response.setContentType(contextType);
						}

						IOUtils.fileToStream(f, response.getOutputStream());
					}

				} else {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		} catch (Throwable ex) {
			// Exceptions that WebUtils.isSocketException accepts are dropped without logging or a
			// status change; all others are logged and answered with 400.
			if (!WebUtils.isSocketException(ex)) {
				ExceptionUtils.logException(ex);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
	}

	@Override
	public void destroy() {

	}
}
