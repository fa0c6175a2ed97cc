/*
 * Serves files from the web application's directory with conditional-GET support. init takes a
 * floor time from the modification time of /WEB-INF/timestamp, plus an optional max-age init
 * parameter. doGet reports the later of the file's time and that floor as the last-modified value.
 * It answers 304 when the client's If-Modified-Since is not older, and otherwise streams the file
 * with a content type chosen from the URI extension.
 */
package net.galnenia.arachne.exts;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;

public class CacheControlServlet extends HttpServlet {
	private static final long serialVersionUID = 4670116925296463809L;
	/**
	 * -1 stands for no timestamp file, so each file's own modification time always wins the
	 * comparison.
	 */
	private long timestamp = -1;
	private int maxAge=1200;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		File file = new File(config.getServletContext().getRealPath("/WEB-INF/timestamp"));
		if (file.exists() && file.isFile()) {
			timestamp = file.lastModified();
		}
		String max=config.getInitParameter("max-age");
		if(max!=null){
			try{
				// An unparsable max-age is ignored and the 1200-second default stays.
				maxAge=DataConvert.parseInt(max);
			}catch(Exception e){}
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {

			String uri = WebUtils.getRequestURI(req);

			File file = new File(getServletConfig().getServletContext().getRealPath(uri));

			if (file.exists() && file.isFile()) {
				long lastModified = file.lastModified();
				// Touching /WEB-INF/timestamp therefore invalidates every cached file at once: a
				// file at 5000 ms with the marker at 8000 ms reports 8000.
				if (lastModified < timestamp) {
					lastModified = timestamp;
				}
				Date ifModifiedSince = WebUtils.getIfModifiedSince(req);

				if (ifModifiedSince != null && lastModified <= ifModifiedSince.getTime()) {
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					resp.setHeader("Cache-Control","private, max-age="+maxAge);
				} else {
					// If the header is written in whole seconds, adding one second keeps the sent
					// value at or above the real time. For example, 5500 ms becomes 6500 and is
					// sent as 6000, so the <= check above matches on the next request.
					WebUtils.setLastModified(resp, new Date(lastModified + 1000));
					int last = uri.lastIndexOf('.');
					String contentType;
					if (last >= 0) {
						String extname = uri.substring(last + 1);
						contentType = Mime.getContentTypeForExt(extname);
					} else {
						contentType = "text/plain";
					}

					resp.setContentType(contentType);
			        resp.setHeader("Cache-Control","private, max-age="+maxAge);
					
					WebUtils.download(file, resp, req);

				}
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Throwable e) {
			// Socket exceptions from client disconnects are swallowed without logging or changing
			// the status.
			if (!WebUtils.isSocketException(e)) {
				ExceptionUtils.logException(e);
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		}

	}

}
