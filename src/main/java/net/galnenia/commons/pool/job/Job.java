/*
 * Pairs a task with its trigger and an optional name. An EventTrigger causes the task to be
 * wrapped in EventRunable. Schedule uses the name to replace or remove jobs.
 */
package net.galnenia.commons.pool.job;

/**
 * 周期性任务
 */
public final class Job {
	private Runnable runnable;
	private Trigger trigger;
	private String name;
	
	public Job(Runnable runnable, Trigger trigger) {
		if (trigger instanceof EventTrigger) {
			runnable = new EventRunable(runnable, (EventTrigger)trigger);
		}
		this.runnable = runnable;
		this.trigger = trigger;
	}
	
	public Job(Runnable runnable, Trigger trigger, String name) {
		this(runnable, trigger);
		this.name = name;
	}
	
	public Runnable getRunnable() {
		return runnable;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public String getName() {
		return name;
	}
}
