/*
 * Produces a repeating series of millisecond run times. The start time comes from a constructor;
 * if none is given, it is fixed at the current time on the first getNextTime call. Each next()
 * adds interval to the run time, counts one step and reports whether another run is allowed under
 * the count and end limits. After stop(), next() refuses any further run.
 */
package net.galnenia.commons.pool.job;

import java.util.Date;

public class SimpleTrigger implements Trigger {
	/**
	 * 下次执行时间
	 */
	protected long nextTime = -1;
	/**
	 * 执行间隔
	 */
	protected long interval = 1000;
	/**
	 * 总执行次数.-1为不限
	 */
	protected int count = -1;
	/**
	 * 结束时间.-1为不限
	 */
	protected long end = -1;
	/**
	 * 已执行次数
	 */
	protected int i;
	/**
	 * 执行前仁慈
	 */
	protected long left = 250;
	/**
	 * 执行后仁慈
	 */
	protected long right = 250;
	/**
	 * 是否停止后续执行
	 */
	protected boolean stoped;

	/**
	 * @param start    开始执行时间
	 * @param interval 执行间隔
	 */
	public SimpleTrigger(long start, long interval) {
		this.nextTime = start;
		this.interval = interval;
	}

	/**
	 * @param start    开始执行时间
	 * @param interval 执行间隔
	 */
	public SimpleTrigger(Date start, long interval) {
		this.nextTime = start.getTime();
		this.interval = interval;
	}

	/**
	 * @param start 开始执行时间
	 */
	public SimpleTrigger(Date start) {
		this.nextTime = start.getTime();
	}

	/**
	 * @param interval 执行间隔.开始时间为当前时间.重复执行
	 */
	public SimpleTrigger(long interval) {
		this.interval = interval;
	}

	public SimpleTrigger() {
	}

	@Override
	public long getNextTime() {
		// -1 means no start was given, so the first call fixes the start at now, and every later
		// call returns that same value until next() moves it.
		if (nextTime == -1) {
			nextTime = System.currentTimeMillis();
		}
		return nextTime;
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
		// The check comes before any update, so after stop both nextTime and i stay frozen.
		if (stoped) {
			return false;
		}
		nextTime += interval;
		i++;
		// Example: with count 3 and interval 1000 from start 0, the first call gives 1000 and
		// true, the second 2000 and true, and the third returns false. With end 2500 instead, the
		// third step reaches 3000, which is past the end, so it returns false.
		return (count < 0 || i < count) && (end < 0 || nextTime <= end);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public void setEnd(Date end) {
		this.end = end.getTime();
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setLeft(long left) {
		this.left = left;
	}

	public void setRight(long right) {
		this.right = right;
	}

	public boolean isStoped() {
		return stoped;
	}

	public void stop() {
		stoped = true;
	}
}
