/*
 * Runs periodic jobs from one polling thread that hands due jobs to a thread pool. Each pass of
 * run checks every job's trigger: time points missed by more than getRight are skipped, a job
 * starts from getLeft milliseconds before its time, and jobs whose trigger has no next time are
 * removed. Between passes, the thread waits on this object for interval, the smallest left + right
 * among the jobs and at most maxInterval. started is guarded by the lock of thread, which is
 * always taken inside the object lock when both are held.
 */
package net.galnenia.commons.pool.job;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.pool.CommonThreadPool;
import net.galnenia.commons.pool.ThreadPool;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * 周期性任务放在任务池中
 */
public final class Schedule {

	private long maxInterval;
	/**
	 * -1 means there are no jobs, and run then waits until it is notified or interrupted.
	 */
	private long interval = -1;
	private boolean started;
	
	private List<Job> jobs = new ArrayList<Job>();
	/**
	 * Polls until run returns false after stop; its monitor also guards started.
	 */
	private final Thread thread = new Thread() {
		@Override
		public void run() {
			while (true) {
				if (!Schedule.this.run()) {
					break;
				}
			}
		}
	};
	
	private ThreadPool<Runnable> pool;
	
	/**
	 * A Thread cannot be started twice, so a restart after stop runs the same loop on a new Thread
	 * that wraps thread.
	 */
	private volatile Thread worker;
	
	/**
	 * 构造器
	 * @param maxInterval	最大休眠时间间隔	
	 */
	public Schedule(long maxInterval) {
		this.maxInterval = maxInterval;
		try {
			pool = new CommonThreadPool("");
		} catch (Exception ex) {
			ExceptionUtils.logException(ex);
		}
	}
	
	/**
	 * 构造器
	 * 最大休眠时间为10秒
	 */
	public Schedule() {
		this(10000);
	}
	
	/**
	 * 启动任务池
	 */
	public void start() {
		synchronized(thread) {
			if (started) {
				return;
			}
			started = true;
		}
		try {
			thread.start();
		} catch (IllegalThreadStateException ex) {
			//线程已经启动过
			worker = new Thread(thread);
			worker.start();
		}
	}

	/**
	 * 停止任务池
	 */
	public void stop() {
		synchronized(thread) {
			if (started) {
				// Interrupting ends a wait in run, and the next pass sees started false and
				// returns false, which ends the loop.
				thread.interrupt();
				if (worker != null) {
					worker.interrupt();
				}
			}
			started = false;
		}
	}
	
	private synchronized boolean run() {
		long time = System.currentTimeMillis();
		
		int n = jobs.size();
		for (int i = 0; i < n; i++) {
			synchronized(thread) {
				if (!started) {
					return false;
				}			
			}
			
			Job job = jobs.get(i);
			Trigger trigger = job.getTrigger();
			long nextTime = trigger.getNextTime();
			boolean keep = true;
			
			long right = trigger.getRight();
			//如果当前时间已经远远大于时间触发点，则更新到下一个可执行的时间
			while (time > nextTime + right) {
				if (!trigger.next()) {
					keep = false;
					break;
				}
				nextTime = trigger.getNextTime();
			}

			// A job is due from left ms before nextTime: with left 250 and nextTime 1000, a pass
			// at 750 or later starts it. The trigger is advanced right after the hand-off, so each
			// time point runs once.
			if (keep &&  time >= nextTime - trigger.getLeft()) {
				try {
					pool.run(job.getRunnable());
				} catch (Exception ex) {
					ExceptionUtils.logException(ex);
				}
				
				if (!trigger.next()) {
					keep = false;
				}
			}
			
			if (!keep) {
				// Removing an entry shifts the later jobs down, so i and n step back to visit the
				// next job.
				jobs.remove(i);
				i--;
				n--;
				removeJobReset(job);
			}
		} 

		boolean b;
		synchronized(thread) {
			b = started;
		}
		// wait releases the object lock, so addJob and removeJob can run in the meantime.
		if (b && started) {
			try {
				//任务列表为空，只有当重新加入任务，才会调用notify
				if (interval <= 0) {
					wait();
				} else {
					wait(interval);
				}
			} catch (InterruptedException ex) {
			}
		}
		
		return b;
	}
	
	/**
	 * 添加一个周期性任务
	 * @param job 周期性任务
	 */
	public void addJob(Job job) {
		Trigger trigger = job.getTrigger();
		synchronized (this) {
			int n = jobs.size();
			boolean set = true;
			String name = job.getName();
			if (name != null) {
				int i;
				for (i = 0; i < n; i++) {
					Job job2 = jobs.get(i);
					if (name.equals(job2.getName())) {
						jobs.set(i, job);
						// If the replaced job's total had set interval, a full recompute occurs
						// that already counts the new job, so the update below is skipped.
						set = !removeJobReset(job2);
						break;
					}
				}
				if (i == n) {
					jobs.add(job);
				}
			} else {
				jobs.add(job);
			}
			
			if (set) {
				long total = trigger.getLeft() + trigger.getRight();
				//只有有总的时间间隔更小时才更新等待信号.
				if (n > 0) {
					if (total < interval) {
						interval = total;
						if (started) {
							// Wakes run so the shorter wait takes effect at once.
							notify();
						}
					}
				} else {
					interval = Math.min(total, maxInterval);
					synchronized(thread) {
						if (started) {
							notify();
						}
					}
				}
			}
		}
	}

	/**
	 * 运行任务，如果任务池没启动，则将任务加入到任务列表
	 * @param runable 任务
	 */
	public synchronized void run(Runnable runable) {
		// Before start, the task is queued with a OnceTrigger, so it runs on the first pass and is
		// then removed.
		if (started) {
			try {
				pool.run(runable);
			} catch (Exception ex) {
				ExceptionUtils.wrapException(ex);
			}
		} else {
			addJob(runable, new OnceTrigger());
		}
	}
	
	/**
	 * 移除一个周期性任务
	 * @param job 指定需要移除的任务
	 */
	public synchronized void removeJob(Job job) {
		jobs.remove(job);
		removeJobReset(job);
	}
	
	/**
	 * 移除一个周期性任务
	 * @param name 指定需要移除的任务名称
	 */
	public synchronized Job removeJob(String name) {
		int n = jobs.size();
		for (int i = 0; i < n; i++) {
			Job job = jobs.get(i);
			if (name.equals(job.getName())) {
				jobs.remove(i);
				removeJobReset(job);
				return job;
			}
		}
		return null;
	}
	
	/**
	 * interval is recomputed from the remaining jobs only when the removed job's total equals it;
	 * the return value says whether that happened.
	 */
	private boolean removeJobReset(Job job) {		
		Trigger trigger = job.getTrigger();
		long total = trigger.getLeft() + trigger.getRight();
		if (total == interval) {
			int n = jobs.size();
			if (n == 0) {
				interval = -1;
			} else {
				interval = maxInterval;
				for (Job job1 : jobs) {
					trigger = job1.getTrigger();
					total = trigger.getLeft() + trigger.getRight();
					if (total < interval) {
						interval = total;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 加入一个任务
	 * @param runnable 任务
	 * @param trigger 触发器
	 */
	public void addJob(final Runnable runnable, final Trigger trigger) {
		addJob(new Job(runnable, trigger));
	}
	
	/**
	 * 释放线程池
	 */
	public void release() {
		this.stop();
		synchronized(thread) {
			pool.freeAll();
		}
	}
}
