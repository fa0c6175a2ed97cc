package net.galnenia.commons.pool;

/**
 * 通用的线程池，利用这个线程池可以避免重复的线程创建
 * 
 * <pre>
ThreadPool<Runnable> executor =new ThreadPool<Runnable>("常用线程") {
    protected PoolThread<Runnable> createThread() {
	return new CommonPoolThread();
    }	
};
executor.run(new Runnable(){
    public void run() {
	//code
    }
});
 * </pre>
 */
public class CommonPoolThread extends PoolThread<Runnable> {

	/**
	 * Runs the task on the pooled thread itself; any throwable is caught and logged by
	 * PoolThread.run, which then returns the thread to the pool.
	 */
	@Override
	public void execute(Runnable obj) {
		obj.run();
	}
}
