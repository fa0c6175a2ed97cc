/*
 * A Trigger whose job is wrapped to report each run's start and end.
 */
package net.galnenia.commons.pool.job;

public interface EventTrigger extends Trigger {
	/**
	 * 在任务执行前调用
	 */
	public void beforeRun();

	/**
	 * 在任务执行后调用，在beforeRun执行后在finally中执行。
	 */
	public void afterRun();
}
