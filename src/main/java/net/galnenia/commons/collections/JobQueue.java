package net.galnenia.commons.collections;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.galnenia.commons.util.ExceptionUtils;

/**
 * A queue of jobs handled in the background: push returns at once and run is called for each
 * pushed object on the queue's own worker threads (one by default), in the order pushed. The
 * threads are daemons, started when needed and ended after a minute without work. A failing job
 * is logged and does not stop the queue.
 */
public abstract class JobQueue<O> {

    /**
     * Numbers each queue so its thread names tell it apart.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final ThreadPoolExecutor executor;

    public JobQueue() {
        this(1);
    }

    /**
     * @param threadCount the most jobs handled at the same time
     */
    protected JobQueue(int threadCount) {
        // A count of zero or less still gives one thread.
        int n = Math.max(1, threadCount);
        String name = "JobQueue-" + COUNT.incrementAndGet();
        // Equal core and max sizes with an unbounded queue make jobs wait instead of being
        // refused. Strict push order holds only with one thread.
        executor = new ThreadPoolExecutor(n, n, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        // Without this, core threads would never end; with it they stop after 60 idle seconds.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Handles one pushed object.
     */
    protected abstract void run(O o) throws Exception;

    public void push(final O o) {
        executor.execute(() -> {
            try {
                run(o);
            } catch (Throwable ex) {
                ExceptionUtils.logException(ex);
            }
        });
    }
}
