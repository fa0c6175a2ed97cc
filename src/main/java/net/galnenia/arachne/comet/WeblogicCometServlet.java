/*
 * Handles long-lived requests on WebLogic's future-response servlet. Each request gets a
 * RequestContext and a CometContext whose release sends the held FutureServletResponse, and then
 * the request URI is processed.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.galnenia.arachne.CometContext;
import net.galnenia.arachne.PageInit;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.imp.MvelEl;
import net.galnenia.commons.util.io.WebUtils;

import weblogic.servlet.FutureResponseServlet;
import weblogic.servlet.FutureServletResponse;

public class WeblogicCometServlet extends FutureResponseServlet {

	private static final long serialVersionUID = 8002187640788504064L;

	/**
	 * Kept here because init does not call super.init; transient since the servlet class is
	 * serializable.
	 */
	private transient ServletConfig servletConfig;
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		this.servletConfig = servletConfig;
		PageInit.initComet(servletConfig);
		try {
			MvelEl.setEmptyPrint();
		} catch (Throwable ex) {
		}
	}

	@Override
	public void service(final HttpServletRequest request, final FutureServletResponse response) throws IOException, ServletException {
		
		RequestContext context = RequestContext.createContext(request, response, servletConfig);
		// The instance is not kept in a local; its release sends the future response.
		new CometContext() {
			@Override
			protected void release() throws IOException {
				response.send();
			}
		};
		
		context.process(WebUtils.getRequestURI(request));
	}

}
