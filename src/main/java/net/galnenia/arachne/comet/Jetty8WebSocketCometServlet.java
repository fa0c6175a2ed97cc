/*
 * Jetty WebSocket servlet that runs comet processing per connection. init performs comet
 * initialisation and sets the websocket setting to "*" when none is set. Each accepted connection
 * gets a WebSocket whose onOpen builds a response-less RequestContext and a CometContext that
 * sends messages as frames and closes the connection on release, then processes the request URI.
 * onClose closes that context.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.galnenia.arachne.CometContext;
import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.PageInit;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.io.WebUtils;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

public class Jetty8WebSocketCometServlet extends WebSocketServlet {

	private static final long serialVersionUID = 3030371848201684216L;

	static {
		try {
			WebUtils.addSocektException((Class<? extends Exception>) Class
					.forName("org.eclipse.jetty.io.EofException"));
		} catch (Throwable e) {
		}
	}

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		PageInit.initComet(servletConfig);
		String websocket = PageConfig.getWebsocket();
		if (websocket == null) {
			PageConfig.setWebsocket("*");
		}
	}

	@Override
	public WebSocket doWebSocketConnect(final HttpServletRequest request, String protocol) {
		return new WebSocket() {

			private CometContext cometContext;

			@Override
			public void onOpen(final Connection connection) {
				RequestContext context = RequestContext.createContext(request, null, getServletConfig());
				try {
					cometContext = new CometContext() {

						@Override
						protected CometImpl initImpl() throws IOException {
							ajax = true;
							return new CometImpl() {

								public void send(String json) throws Exception {
									connection.sendMessage(json);
								}

								public void close() throws Exception {

								}
							};
						}

						@Override
						protected void release() throws Exception {
							// Status 1000 is the WebSocket normal-closure code, sent with an empty
							// reason.
							connection.close(1000, "");
						}
					};
				} catch (IOException e) {
					// The IOException is only logged. cometContext stays null and processing still
					// runs, so onClose later skips the close.
					ExceptionUtils.logException(e);
				}
				context.process(WebUtils.getRequestURI(request));
			}

			@Override
			public void onClose(int closeCode, String message) {
				if (cometContext != null) {
					cometContext.close();
				}
			}
		};
	}

}
