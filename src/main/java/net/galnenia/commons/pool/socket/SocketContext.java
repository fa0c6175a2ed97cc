package net.galnenia.commons.pool.socket;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * One connection of a SocketServlet: the socket, its streams and attributes kept between calls of
 * dispose. When the peer closes the connection or a read or write fails, the context is closed
 * (running the onclose task) and the stream throws SocketClosedException.
 */
public class SocketContext {
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private Runnable onclose;
	private boolean closed;

	/**
	 * Wraps both streams so that end of stream or an I/O error closes the context before the
	 * caller sees the exception.
	 */
	SocketContext(Socket socket) throws IOException {
		this.socket = socket;
		this.in = new FilterInputStream(socket.getInputStream()) {
			@Override
			public int read() throws IOException {
				int b;
				try {
					b = super.read();
				} catch (IOException ex) {
					throw closed(ex);
				}
				// End of stream (-1) means the peer closed, so callers never get -1 back; they get
				// SocketClosedException after the context is closed.
				if (b < 0) {
					throw closed(null);
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n;
				try {
					n = super.read(b, off, len);
				} catch (IOException ex) {
					throw closed(ex);
				}
				if (n < 0) {
					throw closed(null);
				}
				return n;
			}
		};
		// The writes call super.out directly, since FilterOutputStream.write(byte[], int, int)
		// would otherwise pass each byte through write(int).
		this.out = new FilterOutputStream(socket.getOutputStream()) {
			@Override
			public void write(int b) throws IOException {
				try {
					super.out.write(b);
				} catch (IOException ex) {
					throw closed(ex);
				}
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				try {
					super.out.write(b, off, len);
				} catch (IOException ex) {
					throw closed(ex);
				}
			}

			@Override
			public void flush() throws IOException {
				try {
					super.out.flush();
				} catch (IOException ex) {
					throw closed(ex);
				}
			}
		};
	}

	private SocketClosedException closed(IOException cause) {
		// Closes first, so the onclose task has already run when the exception reaches the caller.
		close();
		SocketClosedException ex = new SocketClosedException();
		if (cause != null) {
			ex.initCause(cause);
		}
		return ex;
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * The task run once when the connection closes; null removes it.
	 */
	public synchronized void setOnclose(Runnable onclose) {
		this.onclose = onclose;
	}

	/**
	 * Synchronized so that a close made on another thread is seen by the serving loop.
	 */
	synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * Closes the socket and runs the onclose task; later calls do nothing.
	 */
	public void close() {
		Runnable runnable;
		// Only the flag and the task are read under the lock; the socket close and the task run
		// outside it, so other threads are not held on the monitor meanwhile.
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			// The task is read once here, so a setOnclose after close has no effect.
			runnable = onclose;
		}
		try {
			// A failure to close is ignored; the context counts as closed either way.
			socket.close();
		} catch (IOException ex) {
		}
		if (runnable != null) {
			runnable.run();
		}
	}
}
