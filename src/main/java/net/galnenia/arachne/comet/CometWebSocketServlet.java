/*
 * Bridges WebSocket sessions to comet processing. onOpen builds a RequestContext with no response
 * and attaches a CometContext whose transport sends text frames over the session, then runs the
 * session URI through that request context. The context is kept as a session attribute so that
 * onClose can find it and close it; onMessage ignores incoming frames.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;

import net.galnenia.arachne.CometContext;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.websocket.WebSocketMessage;
import net.galnenia.arachne.websocket.WebSocketServlet;
import net.galnenia.arachne.websocket.WebSocketSession;

public class CometWebSocketServlet implements WebSocketServlet {

	public void onOpen(final WebSocketSession session) throws Exception {
		RequestContext context = RequestContext.createContext(session.getRequest(), null, (String) null);
		CometContext cometContext = new CometContext() {

			@Override
			protected CometImpl initImpl() throws IOException {
				ajax = true;
				return new CometImpl() {

					public void send(String json) throws Exception {
						session.sendText(json);
					}

					public void close() throws Exception {

					}
				};
			}

			@Override
			protected void release() throws Exception {
				// Releasing the context closes the socket with status 1000, the WebSocket
				// normal-closure code, and an empty reason.
				session.close(1000, "");
			}
		};
		// Stored before process runs, so onClose can reach the context once the session is open.
		session.setAttribute("cometContext", cometContext);
		context.process(session.getUri());
	}

	public void onMessage(WebSocketMessage message, WebSocketSession session) throws Exception {
	}

	public void onClose(WebSocketSession session, int code, String reason) throws Exception {
		CometContext cometContext = (CometContext) session.getAttribute("cometContext");
		if (cometContext != null) {
			cometContext.close();
			// Removing the attribute after closing means a repeated onClose finds null and does
			// nothing.
			session.removeAttribute("cometContext");
		}
	}

}
