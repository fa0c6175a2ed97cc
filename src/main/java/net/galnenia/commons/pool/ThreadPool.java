package net.galnenia.commons.pool;

import net.galnenia.commons.collections.JobQueue;

/**
 * 线程池
 * 
 * <pre>
ThreadPool<String> executor = new ThreadPool<String>("MPT") {
	protected PoolThread<String> createThread() {
		return new PoolThread<String>() {
			public void execute(String obj) {
				//code
			}
		};
	}
};
executor.run("code");
 * </pre>
 *
 * @param <O>
 *            内部对象参数类型
 */
public abstract class ThreadPool<O> extends Pool<PoolThread<O>> {

	/**
	 * 任务队列
	 */
	private final JobQueue<O> jobQueue;

	/**
	 * @param name
	 *            对象池名称
	 * @param max
	 *            最多线程数
	 * @param optimize
	 *            优化线程数 大于该数则在释放对象时直接关闭,-1表示不进行优化
	 * @param maxidles
	 *            最大空闲线程数 超过空闲线程则在释放线程时直接关闭
	 * @throws Exception
	 *             如果初始化有异常
	 */
	public ThreadPool(String name, int max, int optimize, int maxidles) throws Exception {
		// Limits of 0 or less keep the Pool defaults, meaning no limit.
		super(name);
		if (max > 0) {
			setMax(max);
		}
		if (optimize > 0) {
			setOptimize(optimize);
		}
		if (maxidles > 0) {
			setMaxidles(maxidles);
		}
		// init must run before jobQueue is assigned, so initial threads are made with the limits
		// already set.
		init();
		if (max > 0) {
			// With a max, tasks go through a queue whose handler waits without a time limit for a
			// free thread, so a full pool delays tasks instead of throwing.
			jobQueue = new JobQueue<O>() {
				@Override
				protected void run(O o) throws Exception {
					ThreadPool.this.get(-1).run(o);
				}
			};
		} else {
			jobQueue = null;
		}

	}

	/**
	 * @param name
	 *            对象池名称
	 * @throws Exception
	 *             如果初始化有异常
	 */
	public ThreadPool(String name) throws Exception {
		this(name, 200, -1, 30);
	}

	@Override
	protected final PoolThread<O> createObject() {
		PoolThread<O> thread = createThread();
		thread.setPool(this);
		return thread;
	}

	/**
	 * 创建线程
	 *
	 * @return 池对象
	 */
	protected abstract PoolThread<O> createThread();

	/**
	 * 关闭线程，释放指定的池线程
	 *
	 * @param obj
	 *            线程
	 */
	@Override
	protected final void freeObject(PoolThread<O> obj) throws Exception {
		// free only sets STATE_FREE and wakes the thread; a running task still finishes first.
		obj.free();
	}

	/**
	 * 执行在池线程中执行一次方法
	 *
	 * @param obj
	 *            执行参数
	 * @throws Exception
	 *             无法获取线程
	 */
	public final void run(O obj) throws Exception {
		// Without a max, get() throws PoolException only if the pool is full, which cannot happen
		// here.
		if (jobQueue == null) {
			get().run(obj);
		} else {
			jobQueue.push(obj);
		}
	}

	/**
	 * 执行在池线程中执行一次方法
	 *
	 * @param obj
	 *            执行参数
	 * @param time
	 *            获取线程的等待时间（毫秒）
	 * @throws Exception
	 *             无法获取线程
	 */
	public final void run(O obj, int time) throws Exception {
		get(time).run(obj);
	}
}
