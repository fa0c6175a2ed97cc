/*
 * Runs a list of tasks as one Runnable. In parallel mode, each task is handed to the schedule's
 * run method. Otherwise each task is called in turn on the current thread, so an exception from
 * one task skips the ones after it. The constructor copies the given tasks into a private list,
 * and getTasks returns a read-only view of it.
 */
package net.galnenia.commons.pool.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 任务组.可以串行并行调度执行
 */
public class TaskGroup implements Runnable {
	private boolean parallel; // 是否并行
	private Schedule schedule; // 调度器
	private List<Runnable> tasks; // 任务列表

	/**
	 * 指定调度器的构造函数．
	 * 
	 * @param schedule 调度器
	 * @param parallel 串行/并行
	 */
	public TaskGroup(Schedule schedule, boolean parallel) {
		this.parallel = parallel;
		this.schedule = schedule;
		this.tasks = new ArrayList<Runnable>();
	}

	/**
	 * 指定调度器与任务的构造函数．
	 * 
	 * @param schedule 调度器
	 * @param parallel 串行/并行
	 * @param tasks    任务
	 */
	public TaskGroup(Schedule schedule, boolean parallel, List<? extends Runnable> tasks) {
		this.parallel = parallel;
		this.schedule = schedule;
		// The list is copied, so later changes to the caller's list do not reach the group.
		this.tasks = new ArrayList<Runnable>(tasks);
	}

	public void addTask(Runnable runnable) {
		tasks.add(runnable);
	}

	public boolean isParallel() {
		return parallel;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public List<Runnable> getTasks() {
		// Callers cannot change the group through this view; addTask is the only way to add a
		// task.
		return Collections.unmodifiableList(tasks);
	}

	/**
	 * 调度执行一组任务．
	 */
	@Override
	public void run() {
		if (parallel) {
			for (Runnable task : tasks) {
				// Tasks are handed over in list order; this method does not wait on them itself.
				schedule.run(task);
			}
		} else {
			for (Runnable task : tasks) {
				task.run();
			}
		}
	}
}
