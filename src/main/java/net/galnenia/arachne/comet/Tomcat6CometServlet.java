/*
 * Handles long-lived requests through Tomcat 6 Comet events instead of service. A BEGIN event
 * builds a RequestContext, attaches a CometContext whose release closes the event, and processes
 * the request URI. END and ERROR events close the event and then the CometContext saved on the
 * request.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import net.galnenia.arachne.CometContext;
import net.galnenia.arachne.PageInit;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.imp.MvelEl;
import net.galnenia.commons.util.io.WebUtils;

import org.apache.catalina.CometEvent;
import org.apache.catalina.CometProcessor;

public class Tomcat6CometServlet extends HttpServlet implements CometProcessor {

	private static final long serialVersionUID = -3507422675709684582L;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		PageInit.initComet(servletConfig);
		try {
			MvelEl.setEmptyPrint();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Left empty, because request handling goes through event.
	 */
	@Override
	public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
		
	}

	@Override
	public void event(final CometEvent event) throws IOException, ServletException {
		CometEvent.EventType type = event.getEventType();
		if (type == CometEvent.EventType.BEGIN) {
			RequestContext context = RequestContext.createContext(event.getHttpServletRequest(), event.getHttpServletResponse(), getServletConfig());
			final CometContext cometContext = new CometContext() {
				@Override
				protected void release() throws IOException {
					event.close();
				}
			};
			
			// Stored under "CometContext" so the later END or ERROR call, which is a separate
			// invocation, can find and close it.
			event.getHttpServletRequest().setAttribute("CometContext", cometContext);
			context.process(WebUtils.getRequestURI(event.getHttpServletRequest()));
		} else if (type == CometEvent.EventType.END || type == CometEvent.EventType.ERROR) {
			//结束长连接
			try {
				// Failures while closing are swallowed so the CometContext below is still closed.
				event.close();
			} catch (Throwable ex) {
			}
			//释放相关资源
			((CometContext) event.getHttpServletRequest().getAttribute("CometContext")).close();
		}
	}

}
