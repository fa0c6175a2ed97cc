package net.galnenia.commons.pool.job;

import java.util.Arrays;
import java.util.Date;

/**
 * Fires once at each of the given times, in time order; with one time it is a one-shot trigger.
 */
public class ListTrigger implements Trigger {
	private long left = 250;
	private long right = 250;
	private long[] times;
	private int index;

	public ListTrigger(Date[] times) {
		// Null gives an empty list, so getNextTime returns -1 at once.
		int n = times == null ? 0 : times.length;
		this.times = new long[n];
		for (int i = 0; i < n; i++) {
			this.times[i] = times[i].getTime();
		}
		// Sorted so that times given out of order still fire in order. Duplicate times stay and
		// fire twice.
		Arrays.sort(this.times);
	}

	/**
	 * Returns -1 once the list is used up, so the schedule drops the job.
	 */
	@Override
	public long getNextTime() {
		return index < times.length ? times[index] : -1;
	}

	@Override
	public long getLeft() {
		return left;
	}

	@Override
	public long getRight() {
		return right;
	}

	@Override
	public boolean next() {
		// Returns false once the last time has been used.
		index++;
		return index < times.length;
	}

	public void setLeft(long left) {
		this.left = left;
	}

	public void setRight(long right) {
		this.right = right;
	}
}
