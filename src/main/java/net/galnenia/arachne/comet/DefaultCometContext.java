/*
 * Comet context that parks the processing thread: process waits on a private monitor until release
 * notifies it, unless the context is already closed. The isClosed check and the wait hold the same
 * lock that release takes, so a notify cannot fire between the check and the wait.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.CometContext;

public class DefaultCometContext extends CometContext {
	private final Object waitObject = new Object();

	public DefaultCometContext() throws IOException {
		super();
	}

	@Override
	protected void release() {
		synchronized (waitObject) {
			waitObject.notify();
		}
	}

	@Override
	protected void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		synchronized (waitObject) {
			if (!isClosed()) {
				waitObject.wait();
			}
		}
	}

}
