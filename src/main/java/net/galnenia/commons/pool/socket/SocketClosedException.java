package net.galnenia.commons.pool.socket;

import java.io.IOException;

/**
 * Thrown by the streams of a closed connection; handlers need not log it.
 */
public class SocketClosedException extends IOException {
	private static final long serialVersionUID = 1L;

	public SocketClosedException() {
		// The message is fixed; the context sets the underlying failure, if any, as the cause.
		super("socket is closed");
	}
}
