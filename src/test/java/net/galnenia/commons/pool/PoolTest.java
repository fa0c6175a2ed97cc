/*
 * Checks Pool through ResPool, which hands out numbered Res objects and records each freed number
 * and log message. It also checks the job runners ThreadPool and CommonThreadPool. The pool
 * returns objects behind proxies: ProxyObject1 for a first use, and in thread mode ProxyObject for
 * a nested use on the same thread. Calling close on a proxy gives the object back to the pool.
 * Settings such as setMax and setOvertime are made before init, and the overtime check only runs
 * once Jobs.start has started the scheduler.
 */
package net.galnenia.commons.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.galnenia.commons.log.LightLog;
import net.galnenia.commons.util.Jobs;

import org.junit.jupiter.api.Test;

class PoolTest {

    public interface Resource {
        int getNo();

        void close();
    }

    /** A pooled resource; as a PoolObject it is handed out behind a proxy. */
    public static class Res implements Resource, PoolObject {
        private final int no;

        Res(int no) {
            this.no = no;
        }

        @Override
        public int getNo() {
            return no;
        }

        /**
         * Does nothing, so the tests only see what the pool itself does when a proxy is closed.
         */
        @Override
        public void close() {
        }

        @Override
        public String getLastState() {
            return "res " + no;
        }

        @Override
        public Class getRealClass() {
            return Resource.class;
        }
    }

    static class ResPool extends Pool<Resource> {
        /**
         * Synchronized because release, the overtime check and freeObject can run on threads other
         * than the test's.
         */
        final List<Integer> freed = Collections.synchronizedList(new ArrayList<>());
        final List<String> logs = Collections.synchronizedList(new ArrayList<>());
        /**
         * Guarded by the synchronized createObject. Numbers start at 1 in creation order, so a
         * test can tell which object it got from getNo.
         */
        private int count;

        ResPool(String name, boolean thread) {
            super(name, thread);
            // Keeps every message, so the overtime test can search them for the object's state.
            setLog(new LightLog() {
                @Override
                public void info(String s) {
                    logs.add(s);
                }

                @Override
                public void error(Throwable th) {
                    logs.add(th.toString());
                }

                @Override
                public void error(String s, Throwable th) {
                    logs.add(s);
                }

                @Override
                public void error(String s, StackTraceElement[] es) {
                    logs.add(s);
                }
            });
        }

        @Override
        protected synchronized Resource createObject() {
            return new Res(++count);
        }

        @Override
        protected void freeObject(Resource obj) {
            // Only called when the pool discards an object; a normal release does not come here.
            freed.add(obj.getNo());
        }
    }

    @Test
    void getReleaseAndLimit() throws Exception {
        ResPool pool = new ResPool("res", false);
        // With at most 2 objects, a third get without a wait throws PoolException.
        pool.setMax(2);
        pool.init();

        Resource a = pool.get();
        Resource b = pool.get();
        assertTrue(a instanceof ProxyObject1);
        assertEquals(1, a.getNo());
        assertEquals(2, b.getNo());
        assertThrows(PoolException.class, pool::get);

        // close() on the proxy puts the object back; the next get reuses it
        a.close();
        // getUses lists the objects handed out; after closing a, only b remains.
        assertEquals(1, pool.getUses().size());
        Resource c = pool.get();
        assertEquals(1, c.getNo());
        // c is a new proxy over object 1. The closed proxy a no longer reaches the object and
        // throws.
        assertNotSame(a, c);
        assertThrows(RuntimeException.class, a::getNo);

        // a waiting get is served by a release from another thread
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            pool.release(b);
        }).start();
        // get(2000) waits up to 2000 for an object; the release about 100 in later hands over
        // object 2.
        assertEquals(2, pool.get(2000).getNo());
        // A release puts the object back and never frees it.
        assertTrue(pool.freed.isEmpty());
    }

    @Test
    void threadModeBindsTheObjectToTheThread() throws Exception {
        ResPool pool = new ResPool("bound", true);
        pool.init();

        Resource outer = pool.get();
        Resource inner = pool.get();
        assertTrue(outer instanceof ProxyObject1);
        // A second get on the same thread returns a ProxyObject over the object already bound to
        // that thread.
        assertTrue(inner instanceof ProxyObject);
        assertEquals(outer.getNo(), inner.getNo());

        // closing the inner use keeps the object bound and in use
        inner.close();
        // Closing the nested use leaves the object in use until the outer proxy is closed.
        assertEquals(1, pool.getUses().size());
        assertEquals(outer.getNo(), pool.get().getNo());
        outer.close();
        assertTrue(pool.getUses().isEmpty());

        // newObj never takes the bound object
        Resource first = pool.get();
        // newObj returns an object other than the one bound to this thread.
        Resource other = pool.newObj();
        assertFalse(first.getNo() == other.getNo());
    }

    @Test
    void overtimeCheckRunsOnTheSchedule() throws Exception {
        // Starts the scheduler that runs the pool's overtime check; without it nothing would be
        // taken back.
        Jobs.start();
        ResPool pool = new ResPool("slow", false);
        pool.setOvertime(100);
        pool.init();

        Resource r = pool.get();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds until the check has freed the object.
        while (pool.freed.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // the overdue object is taken back and freed, not put back into the pool
        assertTrue(pool.getUses().isEmpty());
        assertEquals(Collections.singletonList(r.getNo()), pool.freed);
        assertTrue(pool.logs.stream().anyMatch(s -> s.contains("used overtime") && s.contains("res 1")));
        r.close();
        // Object 1 was freed and the stale proxy r does not return it, so the next get creates
        // object 2.
        assertEquals(2, pool.get().getNo());
    }

    @Test
    void threadPoolRunsQueuedJobs() throws Exception {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(10);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // The test expects at most two jobs to run at once; the two -1 values are passed as they
        // stand.
        ThreadPool<String> pool = new ThreadPool<String>("two", 2, -1, -1) {
            @Override
            protected PoolThread<String> createThread() {
                return new PoolThread<String>() {
                    @Override
                    public void execute(String obj) throws Exception {
                        // Records the peak number of jobs running at the same time.
                        most.accumulateAndGet(running.incrementAndGet(), Math::max);
                        Thread.sleep(20);
                        seen.add(obj);
                        running.decrementAndGet();
                        done.countDown();
                    }
                };
            }
        };
        for (int i = 0; i < 10; i++) {
            pool.run("job" + i);
        }
        // Each job counts the latch down once, so all 10 must finish within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(10, seen.size());
        assertTrue(most.get() <= 2);

        CommonThreadPool common = new CommonThreadPool("common");
        CountDownLatch ran = new CountDownLatch(1);
        // CommonThreadPool takes a plain Runnable and runs it on one of its threads.
        common.run(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
