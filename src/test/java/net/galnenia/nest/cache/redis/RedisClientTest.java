/*
 * Builds a RedisClientPool through a container from a nest.xml written to the temp directory. The
 * tests borrow clients, mostly with try-with-resources, and cover strings, expiry, databases,
 * set-if-absent, compare-and-delete, error replies and the borrower log. Keys come from key(), so
 * runs on the shared server do not meet, and the tests delete what they set. RedisCacheTest reuses
 * HOST, PORT and key.
 */
package net.galnenia.nest.cache.redis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.log.PrintableLog;
import net.galnenia.commons.log.RollFilePrintable;
import net.galnenia.commons.pool.loganalyse.DefaultLogAnalyser;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against a Redis server on loopback (set up by .ci/run): REDIS_HOST and REDIS_PORT from the
 * environment, else 127.0.0.1:6379. The pool comes from a RedisClientPoolFactory of nest.xml.
 */
public class RedisClientTest {

    /**
     * Read once when the class loads; an unset variable falls back to the loopback default.
     */
    static final String HOST = System.getenv("REDIS_HOST") == null ? "127.0.0.1" : System.getenv("REDIS_HOST");
    static final int PORT = System.getenv("REDIS_PORT") == null ? 6379 : Integer.parseInt(System.getenv("REDIS_PORT"));

    /**
     * A key of its own for each test run.
     */
    static String key(String name) {
        return "nest-test:" + name + ":" + System.nanoTime();
    }

    /**
     * The pool as nest.xml declares it: a factory element with the server, and a bean served by
     * it.
     */
    static RedisClientPool pool(Path webRoot) throws Exception {
        return pool(webRoot, "");
    }

    /** The pool with more attributes of the factory element. */
    static RedisClientPool pool(Path webRoot, String attributes) throws Exception {
        // The attributes go straight after max="4", so they need a leading space, as in "
        // log=\"redis\"".
        Files.write(webRoot.resolve("nest.xml"), ("<nest>"
                + "<factory name=\"redis\" type=\"net.galnenia.nest.cache.RedisClientPoolFactory\" ip=\"" + HOST
                + "\" port=\"" + PORT + "\" max=\"4\"" + attributes + "/>"
                + "<bean class=\"net.galnenia.nest.cache.redis.RedisClientPool\" factory=\"redis\"/>"
                + "</nest>").getBytes(StandardCharsets.UTF_8));
        BeanContainer container = new BeanContainer();
        new XmlInjectLoader(webRoot.toString(), "nest.xml", container);
        // The bean has no name, so the pool is looked up by type alone.
        return container.get(RedisClientPool.class);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @TempDir
    Path webRoot;

    @Test
    void stringsKeysAndDatabases() throws Exception {
        RedisClientPool pool = pool(webRoot);
        String key = key("string");
        try (RedisClient client = pool.get()) {
            client.ping();
            assertNull(client.get(key));
            assertFalse(client.exists(key));

            client.set(key, bytes("v1"));
            assertArrayEquals(bytes("v1"), client.get(key));
            assertTrue(client.exists(key));
            // The pattern matches only the key itself, because the ":ttl" key is not written until
            // the next step.
            assertEquals(Arrays.asList(key), Arrays.asList(client.keys(key + "*")));

            client.setEX(key + ":ttl", 100, bytes("v2"));
            // The expiry is in seconds and is read right away, so it is still the full 100.
            assertEquals(100, client.cmd("TTL", key + ":ttl"));

            // del returns how many keys it removed: 1 the first time, then 0.
            assertEquals(1, client.del(key));
            assertEquals(0, client.del(key));

            // a database of its own does not see the keys of database 0
            client.set(key, bytes("db0"));
            // select switches this client's database; switching back to 0 means the later
            // commands, and the client when it is closed, are on database 0 again.
            client.select(1);
            assertNull(client.get(key));
            client.select(0);
            assertArrayEquals(bytes("db0"), client.get(key));
            client.del(key);
            client.del(key + ":ttl");
        }
    }

    @Test
    void setIfAbsentAndCompareAndDelete() throws Exception {
        String key = key("nx");
        try (RedisClient client = pool(webRoot).get()) {
            // The first call sets the key because it is absent; the second is refused because the
            // key now exists.
            assertTrue(client.setStringNEX(key, 0, "a"));
            assertFalse(client.setStringNEX(key, 0, "b"));
            assertFalse(client.compareAndDelString(key, "b"));
            // The key is deleted only when its stored value matches; "b" does not match, "a" does.
            assertTrue(client.compareAndDelString(key, "a"));
            assertFalse(client.exists(key));

            // the time to live is in milliseconds
            assertTrue(client.setStringNEX(key, 150, "c"));
            // PTTL reads the remaining time in milliseconds; the 150 ms given shows up as a value
            // above 0 and at most 150.
            long ttl = ((Number) client.cmd("PTTL", key)).longValue();
            assertTrue(ttl > 0 && ttl <= 150, "pttl " + ttl);
            // 300 ms is longer than the 150 ms expiry, so the next set-if-absent finds no key and
            // succeeds.
            Thread.sleep(300);
            assertTrue(client.setStringNEX(key, 0, "d"));
            client.del(key);
        }
    }

    /**
     * An error reply is thrown, and the client reconnects so the next command works.
     */
    @Test
    void errorRepliesAreThrown() throws Exception {
        String key = key("error");
        try (RedisClient client = pool(webRoot).get()) {
            // The key now holds a list, so the plain get below gets a WRONGTYPE error reply.
            client.getList(key).rpushString("x");
            RedisException ex = assertThrows(RedisException.class, () -> client.get(key));
            assertTrue(ex.getMessage().startsWith("WRONGTYPE"), ex.getMessage());
            assertThrows(RedisException.class, () -> client.cmd("NOSUCHCOMMAND"));
            // The list value can still be read after two errors, which shows the client works
            // after an error.
            assertEquals("x", client.getList(key).lpopString());
            // The script returns the number of keys passed, two here.
            assertEquals(2, client.eval("return #KEYS", new byte[][] { bytes("a"), bytes("b") }));
        }
    }

    /** A pool whose log is got by name writes the places that borrowed its clients, which the analyser reads. */
    @Test
    void namedLogNamesTheBorrowers() throws Exception {
        Path file = webRoot.resolve("redis.log");
        // The provider is set only while the pool is built and is reset in finally; the log
        // written later shows that the pool took its named log at that point.
        LogManager.setProvider(new PrintableLog(new RollFilePrintable(file.toString())));
        RedisClientPool pool;
        try {
            pool = pool(webRoot, " log=\"redis\"");
        } finally {
            LogManager.setProvider(null);
        }
        // The stack frame's line of this statement plus one is where first is borrowed, and second
        // is the line after that. Keep the two get calls directly below, or the expected sites no
        // longer match.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        RedisClient first = pool.get();
        RedisClient second = pool.get();
        DefaultLogAnalyser analyser = new DefaultLogAnalyser();
        analyser.start("redis_pool");
        // The analyser reads the log file under the "redis_pool" group.
        analyser.analyse(file.toString());
        analyser.end();
        String site = getClass().getName() + ".namedLogNamesTheBorrowers:";
        // Each borrow site maps to one client that was not closed when the log was read.
        assertEquals(Map.of(site + line, 1, site + (line + 1), 1), analyser.getGroups().get(0).getNocloseMap());
        // The clients are closed only after the analysis, so both count as not closed.
        first.close();
        second.close();
    }
}
