package net.galnenia.commons.collections;

/**
 * A job queue of runnables, run by up to a given number of background threads.
 */
public class BaseJobQueue extends JobQueue<Runnable> {

    public BaseJobQueue(int threadCount) {
        super(threadCount);
    }

    @Override
    protected void run(Runnable runnable) {
        // Runs on a queue worker thread; JobQueue logs any exception.
        runnable.run();
    }
}
