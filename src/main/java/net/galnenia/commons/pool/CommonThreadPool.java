/*
 * Pool of CommonPoolThread workers whose task is a Runnable, run once on a pooled thread.
 * createThread supplies a new CommonPoolThread whenever the pool needs a worker. The setters and
 * init only make the inherited protected members public and delegate unchanged, so outside code
 * can tune the pool even though the ThreadPool constructor has already called init.
 */
package net.galnenia.commons.pool;

import net.galnenia.commons.log.LightLog;

/**
 * 通用的线程池
 * 
 * <pre>
CommonThreadPool executor = new CommonThreadPool("MCP");
executor.run(new Runnable() {
	public void run() {
		// code
	}
});
 * </pre>
 */
public final class CommonThreadPool extends ThreadPool<Runnable> {

	public CommonThreadPool(String name) throws Exception {
		super(name);
	}

	@Override
	protected PoolThread<Runnable> createThread() {
		return new CommonPoolThread();
	}

	@Override
	public void setInit(int init) {
		super.setInit(init);
	}

	@Override
	public void setMax(int max) {
		super.setMax(max);
	}

	@Override
	public void setOptimize(int optimize) {
		super.setOptimize(optimize);
	}

	@Override
	public void setOvertime(int overtime) {
		super.setOvertime(overtime);
	}

	@Override
	public void setMaxidles(int maxidles) {
		super.setMaxidles(maxidles);
	}

	@Override
	public void setLog(LightLog log) {
		super.setLog(log);
	}

	@Override
	public void init() throws Exception {
		super.init();
	}
}
