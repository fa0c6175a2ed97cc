package net.galnenia.nest.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.cache.CacheNode;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache the container makes by itself for any name, when nest.xml declares cache nodes: this
 * node ("a", type self) and a remote one ("b"). Updates and removes are pushed to "b" with this
 * node's name; plain sets stay local; a change sent to this node lands in the same store.
 */
class DefaultCacheFactoryTest {

    @TempDir
    Path root;

    @Test
    void changesArePushedToTheOtherNodes() throws Exception {
        try (RecordingNodes nodes = new RecordingNodes()) {
            Files.write(root.resolve("nest.xml"), ("<nest>"
                    + "<bean class=\"net.galnenia.commons.cache.CacheNode\" name=\"a\" type=\"self\"/>"
                    + "<bean class=\"net.galnenia.commons.cache.CacheNode\" name=\"b\" url=\"" + nodes.url("/b") + "\"/>"
                    + "</nest>").getBytes(StandardCharsets.UTF_8));
            BeanContainer container = new BeanContainer();
            // The constructor loads the file into the container, so the loader need not be kept.
            new XmlInjectLoader(root.toString(), "nest.xml", container);
            // the stores are one per cache name in the JVM
            String name = "prices-" + System.nanoTime();
            Cache<String, Object> cache = container.get(Cache.class, name);
            assertTrue(cache instanceof DefaultCache);

            // A plain set is never pushed, so the first recorded call is the update.
            cache.set("ink", 1);
            cache.update("pen", 2);
            assertEquals("/b update[" + name + ", pen, 2, a]", nodes.calls.poll(5, TimeUnit.SECONDS));
            cache.remove("pen");
            assertEquals("/b remove[" + name + ", pen, a]", nodes.calls.poll(5, TimeUnit.SECONDS));
            assertEquals(1, cache.getCache("ink"));
            assertNull(cache.getCache("pen"));

            // A change that comes from "b" lands in the same store. The null poll shows it is not
            // pushed back to "b".
            container.<CacheNode>get(CacheNode.class, "a").update(name, "cap", 3, "b");
            assertEquals(3, cache.getCache("cap"));
            assertNull(nodes.calls.poll(300, TimeUnit.MILLISECONDS));
        }
    }
}
