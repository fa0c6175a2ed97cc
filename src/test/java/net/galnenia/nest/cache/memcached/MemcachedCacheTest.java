/*
 * Writes a nest.xml with two memcached client configs: an unnamed line-protocol one and "bin",
 * which is binary with node weight 2. It declares three caches: "users" on bin with expires 60,
 * "orders" on the unnamed config, and "local" with config none. The test then checks which kind of
 * cache each name yields, and stores, reads, lists and removes entries on the shared server. A
 * per-run prefix keeps the keys apart from other runs.
 */
package net.galnenia.nest.cache.memcached;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.cache.SimpleCache;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.cache.MemcachedCache;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Caches of a MemcachedCacheFactory declared in nest.xml, on the memcached server of
 * MemcachedClientTest.
 */
public class MemcachedCacheTest {

    @TempDir
    Path webRoot;

    @Test
    void cachesOfNestXmlStoreInMemcached() throws Exception {
        // nanoTime makes the prefix unique to this run, so keys left by an earlier run are not
        // counted by getKeys.
        String prefix = "nest-test:" + System.nanoTime() + ":";
        Files.write(webRoot.resolve("nest.xml"), ("<nest>"
                + "<factory name=\"memcached\" type=\"net.galnenia.nest.cache.MemcachedCacheFactory\">"
                + "<config command=\"line\"><node server=\"" + MemcachedClientTest.SERVER + "\"/></config>"
                + "<config name=\"bin\" command=\"binary\"><node server=\"" + MemcachedClientTest.SERVER
                + "\" weight=\"2\"/></config>"
                + "<cache name=\"users\" config=\"bin\" prefix=\"" + prefix + "users.\" expires=\"60\"/>"
                + "<cache name=\"orders\" prefix=\"" + prefix + "orders.\"/>"
                + "<cache name=\"local\" config=\"none\"/>"
                + "</factory>"
                + "<bean class=\"net.galnenia.commons.cache.Cache\" name=\"users\" factory=\"memcached\"/>"
                + "<bean class=\"net.galnenia.commons.cache.Cache\" name=\"orders\" factory=\"memcached\"/>"
                + "<bean class=\"net.galnenia.commons.cache.Cache\" name=\"local\" factory=\"memcached\"/>"
                + "</nest>").getBytes(StandardCharsets.UTF_8));
        BeanContainer container = new BeanContainer();
        new XmlInjectLoader(webRoot.toString(), "nest.xml", container);

        // Both caches come from the factory's cache elements, looked up by bean name.
        Cache<String, Object> users = container.get(Cache.class, "users");
        Cache<String, Object> orders = container.get(Cache.class, "orders");
        assertTrue(users instanceof MemcachedCache);
        assertTrue(orders instanceof MemcachedCache);
        // a cache whose config names no client stays in this JVM
        assertTrue(container.get(Cache.class, "local") instanceof SimpleCache);

        // "bob" is stored with a null value, which the contains check below relies on.
        users.set("ann", Arrays.asList("admin", "dev"));
        users.set("bob", null);
        // The same key "ann" in orders is kept apart by its own prefix; the check after removing
        // it from users confirms this.
        orders.set("ann", 42);
        assertEquals(Arrays.asList("admin", "dev"), users.getCache("ann"));
        assertEquals(42, orders.getCache("ann"));
        // a stored null is present but reads as null
        assertTrue(users.contains("bob"));
        assertNull(users.getCache("bob"));
        assertFalse(users.contains("carl"));

        // each cache lists its own keys, without its prefix
        for (int i = 0; i < 50 && users.getKeys().size() < 2; i++) {
            // Waits up to 50 times 100 ms, because new keys appear in the key listing only after a
            // delay.
            Thread.sleep(100);
        }
        // Exactly two keys: "orders" also holds "ann", but under its own prefix, so it is not
        // counted here.
        assertEquals(2, users.getKeys().size());
        assertTrue(users.getKeys().containsAll(Arrays.asList("ann", "bob")));

        users.remove("ann");
        assertNull(users.getCache("ann"));
        assertFalse(users.contains("ann"));
        assertEquals(42, orders.getCache("ann"));
        // The remaining entries are removed so that nothing from this run stays on the shared
        // server.
        users.remove("bob");
        orders.remove("ann");
    }
}
