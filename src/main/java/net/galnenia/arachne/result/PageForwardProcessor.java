/*
 * Turns a page method's result into a forward path and renders it. A fixed target on the method
 * wins. Otherwise a result that starts with '/' and contains a dot is used as a path directly, and
 * any other result is a forward name looked up on the method, then on the page class, then in
 * PageConfig, with hits cached on the method. The path's extension selects a registered
 * ForwardProcessor; without one, a cached CharsetFile is written as UTF-8 HTML. If nothing is
 * rendered for a non-empty request, a 404 is sent and a PageException is thrown.
 */
package net.galnenia.arachne.result;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.CharsetFile;
import net.galnenia.arachne.CharsetFileContainer;
import net.galnenia.arachne.ForwardInfo;
import net.galnenia.arachne.ForwardResultProcessor;
import net.galnenia.arachne.PageClass;
import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.PageException;
import net.galnenia.arachne.PageMethod;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;

public class PageForwardProcessor implements ForwardResultProcessor<Object> {

	@Override
	public void process(Object result, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// the requested forward, kept for the error message even if it could not be resolved
		String requested = null;
		String path = null;
		RequestContext context = RequestContext.getContext();
		PageClass pageClass = context.getPageClassInfo();
		PageMethod pageMethod = context.getPageMethod();
		ForwardInfo forward = pageMethod.getTarget();
		boolean success = false;
		// Stays -1 until a dot is found; a value of 0 or more on a slash-led result means it is
		// already a path, so the forward-name lookup is skipped.
		int extStart = -1;

		if(forward == null) {
			requested = path = result == null ? "" : result.toString();
			if (path.length() > 0 && path.charAt(0) == '/'){
				extStart = path.lastIndexOf('.');
			}
			if (extStart < 0) {
				String forwardName = path;
				Object obj = context.getObj();
				// The method's forward cache is shared by concurrent requests, so the lookup and
				// the store happen under one lock per PageMethod.
				synchronized(pageMethod) {
					forward = pageMethod.getForward(forwardName);
					if(forward == null) {
						forward = pageClass.getForward(forwardName);
						if(forward != null) {
							pageMethod.setForward(forwardName, forward);
						}
					}
					if(forward != null) {
						path = forward.getTarget(obj, result);
					}
					if(forward == null) {
						// Reached only when neither the method nor the class knows the name; a
						// path found here is cached on the method as a plain string.
						path = PageConfig.getForward(forwardName, context.getPageClass(), obj);
						if(path != null) {
							pageMethod.setForward(forwardName, path);
						}
					}
				}
			}
		} else {
			path = forward.getTarget(context.getObj(), result);
		}

		if (path != null) {
			requested = path;
			// Only a resolved forward name still needs its extension located; a direct path
			// already has extStart from the check above.
			if (extStart == -1) {
				extStart = path.lastIndexOf('.');
			}
			
			// For "/user/list.jsp" the dot is at 10, so ext is "jsp"; a path without a dot yields
			// an empty extension.
			String ext = extStart > 0 ? path.substring(extStart + 1) : "";
			ForwardProcessor processor = PageConfig.getForwardProcessor(ext);
			if(processor != null) {
				success = processor.process(path, context.getForm(), req, resp, req.getHeader("segment"));
			} else {
				CharsetFile cf = CharsetFileContainer.getInstance().get(path + "." + ext);
				if(cf != null) {
					success = true;
					resp.setContentType(Mime.getHtmlContentType("UTF-8"));
					// The gzip bytes come precomputed from the CharsetFile, so the length header
					// matches the compressed body.
					if(WebUtils.isGZipSupported(req)) {
						byte[] bytes = cf.getGzip();
						resp.setHeader("Content-Encoding", "gzip");
						resp.setContentLength(bytes.length);
						IOUtils.bytesToStream(bytes, resp.getOutputStream());
					} else {
						byte[] bytes = cf.getContent().getBytes("UTF-8");
						resp.setContentLength(bytes.length);
						IOUtils.bytesToStream(bytes, resp.getOutputStream());
					}
				}
			}
		}

		// An empty or null result with no forward ends quietly; requested holds the resolved path
		// when there is one, otherwise the raw result.
		if(!success && !StringUtils.isEmpty(requested)) {
			context.sendError(HttpServletResponse.SC_NOT_FOUND);
			throw new PageException("cannot forward " + requested + " for " + 
					pageClass.getType().getName() + "." + pageMethod.getMethod().getName());
		}
	}

}
