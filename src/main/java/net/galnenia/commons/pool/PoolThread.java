package net.galnenia.commons.pool;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.ThreadContext;

/**
 * 池内线程，用于线程的共享<br>
 * 继承自该类需要复写execute方法，该方法用于执行开放接口<br>
 * 调用该线程的run方法可以使该线程执行用户指定的内容
 * 
 * <pre>
CommonThreadPool executor = new CommonThreadPool("Base");
executor.run(new Runnable() {
	public void run() {
		//code
	}
});
 * 
 * <pre>
ThreadPool<String> executor =new ThreadPool<String>("MPT") {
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
 */
public abstract class PoolThread<O> extends Thread {
	/**
	 *正常
	 */
	private static final int STATE_NORMAL = 0;
	/**
	 * 已启动
	 */
	private static final int STATE_START = 1;
	/**
	 * 已释放
	 */
	private static final int STATE_FREE = 2;
	/**
	 * 内部参数
	 */
	private O obj;
	/**
	 * 线程状态
	 */
	private int state = STATE_NORMAL;
	/**
	 * 线程池
	 */
	protected ThreadPool<O> pool;

	/**
	 * 开放接口，用于子类的业务处理
	 * 
	 * @param obj
	 *            内部参数
	 * @throws Exception
	 */
	public abstract void execute(O obj) throws Exception;

	@Override
	@SuppressWarnings("synthetic-access")
	public final void run() {
		//已释放则终结
		while (state != STATE_FREE) {
			//获取锁
			synchronized (this) {
				try {
					//执行
					execute(obj);
				} catch (Throwable e) {
					pool.log(e);
					ExceptionUtils.logException(e);
				} finally {
					//清除在栈中放置的变参
					ThreadContext.clear();
					//清除对象
					obj = null;
					//释放该线程
					pool.release(this);
				}
				//未释放则等待下一次执行
				if (state != STATE_FREE) {
					// Waits until run(obj) or free(); a spurious wake-up or an interrupt waits
					// again instead of running execute with obj null.
					while (obj == null && state != STATE_FREE) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * 释放当前的线程
	 */
	final synchronized void free() {
		state = STATE_FREE;
		notify();
	}

	/**
	 * 执行线程开放接口
	 * 
	 * @param obj
	 *            开放参数
	 */
	public final synchronized void run(O obj) {
		this.obj = obj;
		if (state == STATE_NORMAL) {
			state = STATE_START;
			start();
		} else if (state == STATE_START) {
			notify();
		}
	}

	/**
	 * 设置当前的使用的线程池
	 * 
	 * @param pool
	 *            线程池
	 */
	final void setPool(ThreadPool<O> pool) {
		this.pool = pool;
	}
}
