/*
 * Handles long-lived requests through the Tomcat 7 org.apache.catalina.comet event API. BEGIN
 * creates a RequestContext and a CometContext whose release closes the event, stores that context
 * on the request and processes the URI. END or ERROR closes the event and then closes the stored
 * context.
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

import org.apache.catalina.comet.CometEvent;
import org.apache.catalina.comet.CometProcessor;
import org.apache.catalina.connector.ClientAbortException;

public class Tomcat7CometServlet extends HttpServlet implements CometProcessor {

	private static final long serialVersionUID = -3507422675709684582L;

	static {
		// Registers Tomcat's ClientAbortException with WebUtils; any Throwable, such as the class
		// being absent, is swallowed so the static initializer does not abort class loading.
		try {
			WebUtils.addSocektException(ClientAbortException.class);
		} catch (Throwable ex) {
		}
	}
	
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
	 * Does nothing; requests are handled in event.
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
			
			// The attribute is how the separate END or ERROR call reaches this context.
			event.getHttpServletRequest().setAttribute("CometContext", cometContext);
			context.process(WebUtils.getRequestURI(event.getHttpServletRequest()));
		} else if (type == CometEvent.EventType.END || type == CometEvent.EventType.ERROR) {
			//结束长连接
			try {
				// Close failures are ignored so the stored CometContext is still released.
				event.close();
			} catch (Throwable ex) {
			}
			//释放相关资源
			((CometContext) event.getHttpServletRequest().getAttribute("CometContext")).close();
		}
	}

}
