/*
 * Serves long-lived requests through the Servlet 3 async API. Each request is switched to async
 * mode and given no timeout, and when the init parameter enables it, the request is routed through
 * a RequestContext. An anonymous CometContext ends the exchange by completing the AsyncContext,
 * and an AsyncListener closes that CometContext on completion, timeout or error.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.CometContext;
import net.galnenia.arachne.PageInit;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.imp.MvelEl;
import net.galnenia.commons.util.io.WebUtils;

public class Servlet3CometServlet extends HttpServlet {

	private static final long serialVersionUID = -1264193647430100239L;

	private boolean valid;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		PageInit.initComet(servletConfig);
		// Only the exact string "true" enables handling; a missing parameter leaves valid false.
		valid = "true".equals(servletConfig.getInitParameter("valid"));
		// Any failure here is swallowed so initialization still succeeds.
		try {
			MvelEl.setEmptyPrint();
		} catch (Throwable ex) {
		}
	}

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		// Async mode is started for every request, including disabled ones, which are completed at
		// once.
		final AsyncContext asyncContext = request.startAsync();
		
		if (!valid) {
			asyncContext.complete();
		}
		
		// A timeout of zero means the container never times the request out, so it stays open
		// until release or an error.
		asyncContext.setTimeout(0);
		
		if (valid) {
			RequestContext context = RequestContext.createContext(request, response, getServletConfig());
			final CometContext cometContext = new CometContext() {
				@Override
				protected void release() throws IOException {
					asyncContext.complete();
				}
			};
			
			context.process(WebUtils.getRequestURI(request));
					
			// Registered after process returns; completion, timeout and error all lead to
			// cometContext.close, while onStartAsync does nothing.
			asyncContext.addListener(new AsyncListener() {

				@Override
				public void onComplete(AsyncEvent asyncEvent) throws IOException {
					cometContext.close();
				}

				@Override
				public void onTimeout(AsyncEvent asyncEvent) throws IOException {
					cometContext.close();
				}

				@Override
				public void onError(AsyncEvent asyncEvent) throws IOException {
					cometContext.close();
				}

				@Override
				public void onStartAsync(AsyncEvent asyncEvent) throws IOException {
				}
				
			});
		}
	}

}
