/*
 * Wraps a task so that a call arriving while a run is in progress returns at once, without waiting
 * and without running.
 */
package net.galnenia.commons.pool.job;

public class SingleRunnable implements Runnable {
	private Runnable runnable;
	private boolean runing;

	public SingleRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run() {
		synchronized (this) {
			if (runing) {
				return;
			}
			runing = true;
		}
		try {
			runnable.run();
		} finally {
			// The flag is reset in finally, so a run that throws still allows later runs.
			synchronized (this) {
				runing = false;
			}
		}
	}
}
