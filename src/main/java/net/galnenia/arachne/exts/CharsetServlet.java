/*
 * Serves text files held in CharsetFileContainer as UTF-8, using the same timestamp-floor
 * conditional GET as the plain file servlet. For CSS requests that have a UrlTransformer, each
 * url(...) or @import target is passed through it, and changed text is sent uncompressed.
 * Otherwise clients accepting gzip get the file's precomputed gzip bytes and the rest get its
 * content encoded as UTF-8.
 */
package net.galnenia.arachne.exts;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.CharsetFile;
import net.galnenia.arachne.CharsetFileContainer;
import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.urltransform.UrlTransformer;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;

public class CharsetServlet extends HttpServlet {
	private static final long serialVersionUID = 4670116925296463809L;
	private static final Pattern URL_PATTERN=Pattern.compile("(?<=((url\\()|(@import\\s))\"?)[^)\";\\s]+(?=\"?(\\)|\\s|;))");
	private long timestamp = -1;
	private int maxAge=1200;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {

		File file = new File(servletConfig.getServletContext().getRealPath("/WEB-INF/timestamp"));
		if (file.exists() && file.isFile()) {
			timestamp = file.lastModified();
		}
		String max=servletConfig.getInitParameter("max-age");
		if(max!=null){
			try{
				maxAge=DataConvert.parseInt(max);
			}catch(Exception e){}
		}
	}

	@Override
	protected void doGet(final HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			String uri = WebUtils.getRequestURI(req);
			CharsetFile cfile = CharsetFileContainer.getInstance().get(uri);
			if (cfile != null) {
				long lastModified = cfile.getLastModified();
				// A newer /WEB-INF/timestamp raises every file's reported time, as in the plain
				// file servlet.
				if (lastModified < timestamp) {
					lastModified = timestamp;
				}
				Date ifModifiedSince = WebUtils.getIfModifiedSince(req);

				if (ifModifiedSince != null && lastModified <= ifModifiedSince.getTime()) {
					resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					resp.setHeader("Cache-Control","private, max-age="+maxAge);
				} else {
					WebUtils.setLastModified(resp, new Date(lastModified + 1000));

					int last = uri.lastIndexOf('.');
					String contentType;
					if (last >= 0) {
						String extname = uri.substring(last + 1);
						contentType = Mime.getContentTypeForExt(extname);
					} else {
						contentType = "text/plain";
					}

					// The charset is fixed to UTF-8 because every body below is the container's
					// text encoded as UTF-8.
					resp.setContentType(Mime.getContentType(contentType, "UTF-8"));
			        resp.setHeader("Cache-Control","private, max-age="+maxAge);
					
			        if(StringUtils.endsWithIgnoreCase(uri, ".css")){
			        	final UrlTransformer urlTransformer=PageConfig.getUrlTransformer(req);
			        	if(urlTransformer!=null){
			        		String data=cfile.getContent();
			        		String newData=StringUtils.match(data,URL_PATTERN, new StringUtils.BaseStringMatcher() {
								@Override
								public String onMatch(String group, int start)
										throws Exception {
									String s= urlTransformer.transform(group);
									// Null is returned both for a null result and for an unchanged
									// one, so only real changes are offered as replacements.
									if(s!=null&&!s.equals(group)){
										return s;
									}
									return null;
								}
							});
			        		// The comparison is by reference, so this branch runs only when match
			        		// produced a different String object; that body is sent with no gzip
			        		// and no Content-Encoding header.
			        		if(newData!=data){//如果url替换了修改过
			        			//直接返回新数据
			        			byte[] bs=newData.getBytes("UTF-8");
					        	resp.setContentLength(bs.length);
					        	IOUtils.bytesToStream(bs, resp.getOutputStream());
					        	return;
			        		}
			        	}
			        }
			        
					// Content-Length is set to the compressed size, matching the bytes actually
					// written.
					if (WebUtils.isGZipSupported(req)) {
						byte[] bs = cfile.getGzip();
						resp.setHeader("Content-Encoding", "gzip");
						resp.setContentLength(bs.length);
						IOUtils.bytesToStream(bs, resp.getOutputStream());
					} else {
						byte[] bs = cfile.getContent().getBytes("UTF-8");
						resp.setContentLength(bs.length);
						IOUtils.bytesToStream(bs, resp.getOutputStream());
					}

				}
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Throwable e) {
			// Client disconnects are ignored; other failures are logged and turned into 400.
			if (!WebUtils.isSocketException(e)) {
				ExceptionUtils.logException(e);
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		}

	}

}
