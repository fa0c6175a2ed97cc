/*
 * Sweeps the shared time cache for sessions that expired long ago, covering IDs the in-memory
 * sweep in RequestSession does not hold. run registers a job through Jobs with interval minutes
 * converted to milliseconds. Each pass invalidates every cached ID whose stored expiry lies more
 * than twice the configured timeout in the past.
 */
package net.galnenia.arachne;

import java.util.Collection;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.util.Jobs;
import net.galnenia.commons.util.SystemConfig;

/**
 * Session超时处理
 */
public class RequestSessionTimeout implements Runnable {

	/**
	 * Minutes between sweeps, ten by default.
	 */
	private int interval = 10;

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	@Override
	public void run() {
		Jobs.addJob(new Runnable() {
			@Override
			public void run() {
				try {
					timeout();
				}
				catch (Throwable ex) {
					SystemConfig.error(ex);
				}
			}
		}, interval * 60 * 1000);
	}

	private void timeout() throws Exception {
		int timeout = PageConfig.getSessionTimeout();
		if (timeout > 0) {
			timeout *= 1000 * 60;

			Cache<String, Long> cache = RequestSession.timeCache;
			Collection<String> keys = cache.getKeys();
			long now = System.currentTimeMillis();

			for (String key : keys) {
				Long time = cache.getCache(key);
				// The cached value is an expiry time, so with a 30-minute timeout an ID is removed
				// once its expiry is more than 60 minutes (3 600 000 ms) in the past; entries that
				// vanished meanwhile read as null and are skipped.
				if (time != null && now - time > timeout * 2) {
					// Built with broadcast false so that invalidating does not first register the
					// ID again.
					new RequestSession(key, false).invalidate();
				}
			}
		}
	}
}
