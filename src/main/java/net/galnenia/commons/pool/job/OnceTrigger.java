/*
 * Always due now, with a huge window and no next time, so Schedule runs its job on one pass and
 * then removes it.
 */
package net.galnenia.commons.pool.job;

public class OnceTrigger implements Trigger {

	@Override
	public long getNextTime() {
		return System.currentTimeMillis();
	}

	@Override
	public long getLeft() {
		return Integer.MAX_VALUE;
	}

	@Override
	public long getRight() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean next() {
		return false;
	}

}
