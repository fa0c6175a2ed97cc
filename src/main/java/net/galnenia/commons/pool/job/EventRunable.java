/*
 * Wraps a task so its EventTrigger's beforeRun and afterRun bracket each run; afterRun runs even
 * when the task throws.
 */
package net.galnenia.commons.pool.job;

/**
 * 任务运行前后的事件
 */
public class EventRunable implements Runnable {
	private Runnable runnable;
	private EventTrigger trigger;
	
	public EventRunable(Runnable runnable, EventTrigger trigger) {
		this.runnable = runnable;
		this.trigger = trigger;
	}
	
	@Override
	public void run() {
		trigger.beforeRun();
		try {
			runnable.run();
		} finally {
			trigger.afterRun();
		}
	}
}
