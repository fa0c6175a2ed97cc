/*
 * Implements Lock with a Redis key, "locks:" plus name, which setStringNEX creates only when
 * absent, with an expiry and a fresh uuid as its value. The uuid and a re-entry count sit in a
 * ThreadLocal, so tryLock re-enters without Redis. Only the acquiring thread's final unlock
 * deletes the key, through compareAndDelString with that uuid. Waiters poll tryLock and sleep on
 * lockSyn, which unlock wakes and RedisLockContainer's subscribe listener also wakes.
 */
package net.galnenia.nest.cache.redis;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;

public class RedisLock implements Lock{

    /**
     * lockCount starts at 0 on first acquire. The sequence lock, lock, unlock, unlock goes 0, 1,
     * 0, -1, and only the step to -1 deletes the key.
     */
    private static class LockInfo{
        String id;
        int lockCount;
    }

    private ThreadLocal<LockInfo> threadLocal = new ThreadLocal<>();

    public static final int DEFAULT_EXPIRE = 1000*60*5;

    /**自旋次数*/
    public static final int SPIN_COUNT = 5;

    private RedisClientPool pool;
    private int db;
    private String name;

    private String lockName;
    private int expire;

    final Object lockSyn = new Object();

    RedisLock(RedisClientPool pool,int db, String name, int expire) {
        this.pool = pool;
        this.name = name;
        this.expire = expire;
        this.db = db;

        init();
    }

    void init() {
        lockName = "locks:" + name;
    }
    /**
     * Each call takes a client from the pool and selects db when db is 0 or more; callers close
     * the client in finally.
     */
    private RedisClient getClient() throws Exception {
        RedisClient client = pool.get();
        if(db >= 0) {
            client.select(db);
        }
        return client;
    }

    @Override
    public void lock() {
        // The first SPIN_COUNT failures retry at once. After that each failure waits on lockSyn
        // for waitTime ms, doubling 1, 2, 4 up to 512, where doubling stops because 512 is not
        // below 500. Interrupts are swallowed and the loop goes on.
        int spanCount = 0;
        long waitTime = 1;
        while (!tryLock()) {
            if (spanCount < SPIN_COUNT) {
                spanCount++;
                continue;
            }
            synchronized (lockSyn) {
                try {
                    lockSyn.wait(waitTime);
                } catch (InterruptedException ex) {
                }
            }
            if (waitTime < 500) {
                waitTime = waitTime * 2;
            }
        }
    }

    /**
     * Retries every 10 ms like the timed tryLock; an interrupt ends the wait with
     * InterruptedException.
     */
    @Override
    public void lockInterruptibly() throws InterruptedException {
        while (!tryLock()) {
            synchronized (lockSyn) {
                lockSyn.wait(10);
            }
        }
    }

    @Override
    public boolean tryLock() {

        // Re-entry: this thread already holds the key, so only the count rises.
        LockInfo lockInfo = threadLocal.get();
        if(lockInfo != null) {
            lockInfo.lockCount++;
            return true;
        }

        RedisClient client = null;
        try {
            client = getClient();
            String id = CommonUtils.uuid();
            boolean b = client.setStringNEX(lockName, expire, id);
            if (b) {
                lockInfo = new LockInfo();
                lockInfo.id = id;
                threadLocal.set(lockInfo);
            }
            return b;
        } catch (Throwable ex) {
            ExceptionUtils.wrapException(ex);
            return false;
        } finally {
            IOUtils.close(client);
        }
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) {
        if(tryLock()) return true;

        // Deadline in nanoTime; each round waits at most waitTime, 10 ms, before retrying.
        long l = System.nanoTime() +  unit.toNanos(time);
        long waitTime = 10;
        do{

            long rest = l - System.nanoTime();
            if(rest <= 0 ) return  false;

            // split the remaining nanoseconds into millis and nanos for wait()
            long m = rest/(1000*1000);
            int n;
            // Example: 3.5 ms left gives m 3 and n 500000, a final wait up to the deadline; 40 ms
            // left is cut to 10 ms.
            if(m > waitTime){
                m = waitTime;
                n = 0;
            }else {
                n = (int) (rest - m*1000*1000);
            }

            synchronized (lockSyn){
                try{
                    lockSyn.wait(m,n);
                }catch (InterruptedException ex){
                }
            }
        }while (!tryLock());

        return true;
    }

    @Override
    public void unlock() {
        LockInfo lockInfo = threadLocal.get();
        if(lockInfo == null) return;

        lockInfo.lockCount--;
        if(lockInfo.lockCount >= 0)
            return;

        // The ThreadLocal is cleared before the Redis delete, so a failed delete still leaves this
        // thread free to lock again.
        threadLocal.remove();

        RedisClient client = null;
        try{
            client = getClient();
            client.compareAndDelString(lockName,lockInfo.id);
        }catch (Throwable ex){
            ExceptionUtils.wrapException(ex);
        }finally {
            IOUtils.close(client);
        }

        // Wakes local threads waiting on lockSyn so they retry tryLock at once.
        synchronized (lockSyn){
            lockSyn.notifyAll();
        }
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException("Method not implemented.");
    }
}
