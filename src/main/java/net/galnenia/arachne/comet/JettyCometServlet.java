/*
 * Long-polling comet servlet built on the older Jetty continuation API. The first dispatch
 * processes the request URI with a CometContext kept as the continuation's object, then suspends
 * for up to interval milliseconds. Release resumes the continuation; a later dispatch of the same
 * request finds the object, resets the continuation and suspends again while the context is open.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.CometContext;
import net.galnenia.arachne.PageInit;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.io.WebUtils;

import org.mortbay.util.ajax.Continuation;
import org.mortbay.util.ajax.ContinuationSupport;

public class JettyCometServlet extends HttpServlet {
	private static final long serialVersionUID = 2583336599895865822L;
	/**
	 * Suspend timeout in milliseconds, 3600000 (one hour) by default. It is static, so every
	 * instance shares it, and the last init that parses an interval parameter wins.
	 */
	private static long interval = 3600000;

	static {
		try {
			WebUtils.addSocektException((Class<? extends Exception>) Class.forName("org.mortbay.jetty.EofException"));
		} catch (Throwable e) {
		}
	}

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		try {
			Class.forName("org.mortbay.util.ajax.Continuation");
		} catch (Throwable e) {
			return;
		}
		PageInit.initComet(servletConfig);
		String intervalParam = servletConfig.getInitParameter("interval");
		if (intervalParam != null) {
			try {
				// Parsed as an int, so non-numeric text or values outside int range are ignored
				// and the previous interval stays.
				interval = Integer.parseInt(intervalParam);
			} catch (NumberFormatException e) {
			}
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		Continuation continuation = ContinuationSupport.getContinuation(request, null);
		CometContext commetContext = (CometContext) continuation.getObject();
		if (commetContext != null) {
			synchronized (commetContext) {
				if (!commetContext.isClosed()) {
					continuation.reset();
					continuation.suspend(interval);
				}
			}
			return;
		}

		RequestContext context = RequestContext.createContext(request, response, getServletConfig());
		final Continuation finalContinuation = continuation;
		continuation.setObject(commetContext = new CometContext() {

			@Override
			protected void release() throws IOException {
				finalContinuation.resume();
			}
		});
		context.process(WebUtils.getRequestURI(request));

		synchronized (commetContext) {
			if (!commetContext.isClosed()) {
				continuation.suspend(interval);
			}
		}
	}
}
