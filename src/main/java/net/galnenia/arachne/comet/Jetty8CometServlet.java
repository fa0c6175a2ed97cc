/*
 * Long-polling comet servlet built on Jetty continuations. A first request creates a
 * RequestContext and a CometContext, stores the comet context on the continuation, processes the
 * URI, then suspends unless the context has already closed. Release resumes the continuation, and
 * the new dispatch finds the stored context and either suspends again or returns. Checking
 * isClosed and suspending both happen under the context's own lock.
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

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;

public class Jetty8CometServlet extends HttpServlet {
	private static final long serialVersionUID = 2583336599895865822L;

	static {
		// Registers Jetty's EofException with WebUtils when the class loads; any failure, such as
		// the class being absent, is swallowed.
		try {
			WebUtils.addSocektException((Class<? extends Exception>) Class.forName("org.eclipse.jetty.io.EofException"));
		} catch (Throwable e) {
		}
	}

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		try {
			// Probes for the continuation API; without it init returns early and skips comet
			// initialisation.
			Class.forName("org.eclipse.jetty.continuation.Continuation");
		} catch (Throwable e) {
			return;
		}
		PageInit.initComet(servletConfig);
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		Continuation continuation = ContinuationSupport.getContinuation(request);
		CometContext commetContext = (CometContext) continuation.getAttribute("cometContext");
		// A stored context means this is a later dispatch of the same request, so nothing is
		// processed again.
		if (commetContext != null) {
			synchronized (commetContext) {
				if (!commetContext.isClosed()) {
					continuation.suspend();
				}
			}
			return;
		}

		RequestContext context = RequestContext.createContext(request, response, getServletConfig());
		final Continuation finalContinuation = continuation;
		continuation.setAttribute("cometContext", commetContext = new CometContext() {

			@Override
			protected void release() throws IOException {
				finalContinuation.resume();
			}
		});
		context.process(WebUtils.getRequestURI(request));

		synchronized (commetContext) {
			if (!commetContext.isClosed()) {
				continuation.suspend();
			}
		}
	}
}
