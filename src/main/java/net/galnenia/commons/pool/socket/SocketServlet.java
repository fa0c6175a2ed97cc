package net.galnenia.commons.pool.socket;

import java.net.ServerSocket;

import net.galnenia.commons.pool.CommonThreadPool;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * A TCP server: startChannel listens on a port, and each connection is served on a thread of the
 * servlet's own thread pool, which calls dispose with the connection's context again and again
 * until the connection is closed.
 */
public abstract class SocketServlet {
	private final String name;

	public SocketServlet(String name) {
		this.name = name;
	}

	/**
	 * Handles the next input of a connection, e.g. one request or one frame.
	 */
	public abstract void dispose(SocketContext context) throws Exception;

	/**
	 * Starts listening on the port; returns once the port is bound.
	 */
	protected void startChannel(int port) throws Exception {
		// Bound here on the caller's thread, so a port already in use makes startChannel itself
		// throw.
		final ServerSocket server = new ServerSocket(port);
		final CommonThreadPool pool = new CommonThreadPool(name);
		Thread thread = new Thread(name + " accept") {
			@Override
			public void run() {
				// A failed accept or a failed hand-off to the pool is logged, and the loop goes on
				// to the next accept.
				while (!server.isClosed()) {
					try {
						final SocketContext context = new SocketContext(server.accept());
						pool.run(new Runnable() {
							@Override
							public void run() {
								serve(context);
							}
						});
					} catch (Throwable ex) {
						ExceptionUtils.logException(ex);
					}
				}
			}
		};
		// A daemon thread, so the accept loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(SocketContext context) {
		try {
			while (!context.isClosed()) {
				dispose(context);
			}
		} catch (SocketClosedException ex) {
		} catch (Throwable ex) {
			ExceptionUtils.logException(ex);
		} finally {
			// Runs also when dispose threw, so the socket is closed and onclose runs; a second
			// close does nothing.
			context.close();
		}
	}
}
