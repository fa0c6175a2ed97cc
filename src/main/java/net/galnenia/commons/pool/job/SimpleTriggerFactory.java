/*
 * Holds trigger settings and builds a new SimpleTrigger from them on every create() call, so
 * triggers never share counters or times.
 */
package net.galnenia.commons.pool.job;

import java.util.Date;

import net.galnenia.commons.util.ObjectFactory;

public class SimpleTriggerFactory implements ObjectFactory<SimpleTrigger> {
	private Date startTime;
	private long interval = 1000;
	private int count = -1;
	private Date end;
	private long left = 250;// 执行前时间
	private long right = 250;

	@Override
	public SimpleTrigger create() {
		SimpleTrigger trigger;
		// With no start time, the trigger keeps nextTime at -1, so its start is fixed when it is
		// first queried, not when it is created.
		if (startTime != null) {
			trigger = new SimpleTrigger(startTime);
		} else {
			trigger = new SimpleTrigger();
		}
		// A null end is skipped, which leaves the trigger's end at -1, meaning no end limit.
		if (end != null) {
			trigger.setEnd(end);
		}
		trigger.setInterval(interval);
		trigger.setCount(count);
		trigger.setLeft(left);
		trigger.setRight(right);
		return trigger;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Date getEnd() {
		return end;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getLeft() {
		return left;
	}

	public void setLeft(long left) {
		this.left = left;
	}

	public long getRight() {
		return right;
	}

	public void setRight(long right) {
		this.right = right;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
}
