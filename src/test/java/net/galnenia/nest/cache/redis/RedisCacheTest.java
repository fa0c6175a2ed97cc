package net.galnenia.nest.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.cache.CacheListener;
import net.galnenia.commons.cache.SimpleCache;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.cache.RedisCache;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Caches of a RedisCacheFactory that nest.xml declares as factory provider, on the server of
 * RedisClientTest. Two containers stand for two processes.
 */
public class RedisCacheTest {

    @TempDir
    Path webRoot;

    /**
     * Each call rewrites nest.xml and loads a new BeanContainer from it, so a second call on the
     * same name stands for a second process.
     */
    private BeanContainer container(String name) throws Exception {
        Files.write(webRoot.resolve("nest.xml"), ("<nest>"
                + "<factory-provider type=\"net.galnenia.nest.cache.RedisCacheFactory\">"
                + "<config ip=\"" + RedisClientTest.HOST + "\" port=\"" + RedisClientTest.PORT + "\" max=\"4\"/>"
                + "<cache name=\"" + name + "\" db=\"1\" expires=\"60\" notify=\"true\"/>"
                + "<cache name=\"local\" config=\"none\"/>"
                + "</factory-provider>"
                + "</nest>").getBytes(StandardCharsets.UTF_8));
        BeanContainer container = new BeanContainer();
        new XmlInjectLoader(webRoot.toString(), "nest.xml", container);
        return container;
    }

    @Test
    void cachesOfTheFactoryProviderStoreInRedisAndNotifyEachOther() throws Exception {
        String name = RedisClientTest.key("users");
        BeanContainer container = container(name);
        Cache<String, Object> users = container.get(Cache.class, name);
        // This container on the same name is the other process; only it gets a listener, so its
        // events can only come from the server.
        Cache<String, Object> elsewhere = container(name).get(Cache.class, name);
        assertTrue(users instanceof RedisCache);
        assertSame(users, container.get(Cache.class, name));
        // a name nest.xml does not list (arachne's session cache) is on the pool of the unnamed config
        assertTrue(container.get(Cache.class, "arache-session/session") instanceof RedisCache);
        // a cache whose config names no pool stays in this JVM
        assertTrue(container.get(Cache.class, "local") instanceof SimpleCache);

        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        elsewhere.addListener(new CacheListener<String, Object>() {
            @Override
            public void put(Cache<? extends String, ? extends Object> cache, String key, Object value) {
                events.add("put " + key + "=" + value);
            }

            @Override
            public void remove(Cache<? extends String, ? extends Object> cache, String key, Object value) {
                events.add("remove " + key);
            }
        });
        try (RedisClient client = ((RedisCache) users).getPool().get()) {
            // subscribing is asynchronous: a message the listener ignores is sent until it is heard
            for (int i = 0; i < 50 && client.publish("$$cyan$$cache." + name, client.toBytes("ping")) == 0; i++) {
                // publish returns the number of receivers. After 50 tries of 100 ms (about 5 s)
                // the loop stops quietly, and the first poll then fails.
                Thread.sleep(100);
            }

            // notify="true": the writes of a cache that listens to nothing reach the other process
            users.update("ann", Arrays.asList("admin", "dev"));
            // poll waits up to 5 s, as the event travels through the server to the other
            // container's subscriber.
            assertEquals("put ann=[admin, dev]", events.poll(5, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("admin", "dev"), elsewhere.getCache("ann"));
            // kept in the cache's database, under the default prefix, with its expiry
            client.select(1);
            assertTrue(((Number) client.cmd("TTL", name + ":ann")).intValue() > 0);
            // Back in database 0, the key must be absent, which shows the entry was written only
            // to database 1 from db="1".
            client.select(0);
            assertFalse(client.exists(name + ":ann"));

            users.remove("ann");
            assertEquals("remove ann", events.poll(5, TimeUnit.SECONDS));
            assertNull(elsewhere.getCache("ann"));
        }
    }

    @Test
    void listViewSubListEndsBeforeToIndex() throws Exception {
        String name = RedisClientTest.key("lists");
        Cache<String, Object> cache = container(name).get(Cache.class, name);
        List<String> list = cache.getList("letters");
        // The list lives on the server and outlasts the test, so it is cleared in finally even
        // when an assertion fails.
        try {
            list.addAll(Arrays.asList("a", "b", "c"));
            // toIndex is exclusive, as in java.util.List: (0, 2) of a, b, c gives two elements.
            assertEquals(Arrays.asList("a", "b"), list.subList(0, 2));
        } finally {
            list.clear();
        }
    }
}
