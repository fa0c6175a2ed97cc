/*
 * A session bound to a pooled blocking socket. Its streams and socket come from the SocketContext,
 * and it counts as opened as soon as it is constructed.
 */
package net.galnenia.arachne.websocket;

import java.io.IOException;

import net.galnenia.commons.pool.socket.SocketContext;

public class ArachneWebSocketSession1 extends ArachneWebSocketSession {
	private SocketContext socketContext;
	
	public ArachneWebSocketSession1(SocketContext socketContext, WebSocketServer1 server) throws IOException{
		super(server);
		this.socketContext = socketContext;
		this.in = socketContext.getInputStream();
		this.out = socketContext.getOutputStream();
		this.opened = true;
		this.socket = socketContext.getSocket();
	}
	
	SocketContext getSocketContext() {
		return socketContext;
	}

	@Override
	public synchronized void close(int code,String reason) throws IOException{
		// The context's close callback is cleared both here and in close() before closing, so a
		// close started through the session does not run that callback.
		socketContext.setOnclose(null);
		super.close(code, reason);
	}

	@Override
	protected void close() {
		// The closed flag makes repeated calls do nothing, so the socket is closed and the session
		// removed from the server only once.
		if(closed){
			return;
		}
		this.closed = true;
		socketContext.setOnclose(null);
		socketContext.close();
		
		server.removeSession(this);
	}
}
