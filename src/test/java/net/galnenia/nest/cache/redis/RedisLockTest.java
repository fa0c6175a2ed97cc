/*
 * Tests locks from RedisLockFactory as one lock shared across containers. Each call to container
 * rewrites nest.xml with a lock factory aimed at RedisClientTest's host and port and a Lock bean
 * of the given name and expiry, then loads that file into a fresh BeanContainer. A lock is held
 * per thread, so attempts from "elsewhere" run attempt on another thread through
 * CompletableFuture. Each test's key name ends in System.nanoTime, so runs never meet keys left on
 * the shared server.
 */
package net.galnenia.nest.cache.redis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Locks of a RedisLockFactory declared in nest.xml. Two containers stand for two processes that
 * share the server of RedisClientTest.
 */
public class RedisLockTest {

    @TempDir
    Path webRoot;

    private BeanContainer container(String name, int expires) throws Exception {
        // The file is overwritten on each call. The loader reads it in its constructor, so each
        // container gets the name and expiry of its own call.
        Files.write(webRoot.resolve("nest.xml"), ("<nest>"
                + "<factory name=\"locks\" type=\"net.galnenia.nest.cache.RedisLockFactory\" ip=\"" + RedisClientTest.HOST
                + "\" port=\"" + RedisClientTest.PORT + "\" expires=\"" + expires + "\"/>"
                + "<bean class=\"java.util.concurrent.locks.Lock\" name=\"" + name + "\" factory=\"locks\"/>"
                + "</nest>").getBytes(StandardCharsets.UTF_8));
        BeanContainer container = new BeanContainer();
        new XmlInjectLoader(webRoot.toString(), "nest.xml", container);
        return container;
    }

    /**
     * tryLock (and unlock if it worked), as the lock is held per thread.
     */
    private static boolean attempt(Lock lock, long millis) {
        try {
            // A lock obtained here is released at once, so the probe leaves the lock as it found
            // it.
            boolean b = lock.tryLock(millis, TimeUnit.MILLISECONDS);
            if (b) {
                lock.unlock();
            }
            return b;
        } catch (InterruptedException ex) {
            // An interrupted wait counts as not acquired.
            return false;
        }
    }

    private static boolean tryLockElsewhere(Lock lock, long millis) throws Exception {
        // supplyAsync runs on a common-pool thread, never the caller's, so the caller's hold
        // doesn't count there.
        return CompletableFuture.supplyAsync(() -> attempt(lock, millis)).get();
    }

    @Test
    void oneHolderAcrossProcessesAndReentrant() throws Exception {
        String name = "order-" + System.nanoTime();
        Lock first = container(name, 0).get(Lock.class, name);
        BeanContainer other = container(name, 0);
        Lock second = other.get(Lock.class, name);
        // Within one container, the named lock bean is the same object on each lookup.
        assertSame(second, other.get(Lock.class, name));

        first.lock();
        // A second lock on the holding thread re-enters: it now takes two unlocks to free the
        // lock.
        first.lock();
        assertFalse(second.tryLock());
        // The same Lock object fails on another thread, since the hold belongs to the thread.
        assertFalse(tryLockElsewhere(first, 100));
        first.unlock();
        // still held once
        assertFalse(second.tryLock());
        first.unlock();
        assertTrue(second.tryLock());
        // Now second's container holds it, so first fails from another thread within 50 ms.
        assertFalse(tryLockElsewhere(first, 50));

        // a thread waiting in lockInterruptibly stops when it is interrupted
        CompletableFuture<Boolean> interrupted = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                first.lockInterruptibly();
                interrupted.complete(false);
            } catch (InterruptedException ex) {
                interrupted.complete(true);
            }
        });
        thread.setDaemon(true);
        thread.start();
        // Gives the thread time to block in lockInterruptibly while second still holds the lock.
        Thread.sleep(100);
        thread.interrupt();
        assertTrue(interrupted.get(5, TimeUnit.SECONDS));

        // a waiter gets the lock once the holder lets go
        CompletableFuture<Boolean> waiter = CompletableFuture.supplyAsync(() -> attempt(first, 5000));
        Thread.sleep(100);
        // The waiter may wait up to 5000 ms, so it picks up the lock shortly after this unlock.
        second.unlock();
        assertTrue(waiter.get());
    }

    /**
     * The expiry (milliseconds) frees a lock whose holder died; the late holder's unlock then
     * leaves the new holder's lock alone.
     */
    @Test
    void expiredLockGoesToTheNextHolder() throws Exception {
        String name = "job-" + System.nanoTime();
        Lock first = container(name, 200).get(Lock.class, name);
        Lock second = container(name, 200).get(Lock.class, name);

        assertTrue(first.tryLock());
        assertFalse(second.tryLock());
        // 400 ms exceeds the 200 ms expiry, so first's hold lapses without an unlock.
        Thread.sleep(400);
        assertTrue(second.tryLock());
        // first's late unlock must not free second's hold, which the failed attempt on the next
        // line checks.
        first.unlock();
        assertFalse(tryLockElsewhere(first, 0));
        second.unlock();
        // Once second lets go, the lock is free again.
        assertTrue(tryLockElsewhere(first, 0));
    }
}
