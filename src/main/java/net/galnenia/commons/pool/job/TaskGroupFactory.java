package net.galnenia.commons.pool.job;

import java.util.List;

import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.commons.util.imp.DefaultSchedule;

/**
 * Builds a TaskGroup from a job.xml &lt;task type="group"&gt; element; parallel tasks are handed to
 * the default schedule.
 */
public class TaskGroupFactory implements ObjectFactory<TaskGroup> {
	private boolean parallel;
	private List<Runnable> tasks;

	@Override
	public TaskGroup create() {
		// Looked up on each create, so a group uses the schedule that is current when it is built.
		Schedule schedule = DefaultSchedule.getInstance().getSchedule();
		if (tasks == null) {
			return new TaskGroup(schedule, parallel);
		}
		// The list is passed on as it was set, without a copy here.
		return new TaskGroup(schedule, parallel, tasks);
	}

	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}

	public void setTasks(List<Runnable> tasks) {
		this.tasks = tasks;
	}
}
