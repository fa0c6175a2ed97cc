package net.galnenia.nest.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.cache.CacheNode;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.remote.RemoteBeanServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A centre node declared in nest.xml (type center) with the remote nodes "a" and "b": a change that
 * arrives from one node is applied to the centre's cache and forwarded to the other nodes, not back
 * to its sender; a node that registers itself gets the later changes too. The nodes reach the
 * centre through RemoteBeanServlet.
 */
class CenterCacheNodeFactoryTest {

    @TempDir
    Path root;

    @Test
    void aChangeFromOneNodeIsForwardedToTheOthers() throws Throwable {
        RemoteBeanServer.isolated(CenterCacheNodeFactoryTest.class, "aChangeFromOneNodeIsForwardedToTheOthers0", root);
    }

    static void aChangeFromOneNodeIsForwardedToTheOthers0(Path root) throws Exception {
        try (RecordingNodes nodes = new RecordingNodes(); RemoteBeanServer server = new RemoteBeanServer(root, "<nest>"
                + "<bean class=\"net.galnenia.commons.cache.CacheNode\" name=\"center\" type=\"center\"/>"
                + "<bean class=\"net.galnenia.commons.cache.CacheNode\" name=\"a\" url=\"" + nodes.url("/a") + "\"/>"
                + "<bean class=\"net.galnenia.commons.cache.CacheNode\" name=\"b\" url=\"" + nodes.url("/b") + "\"/>"
                + "</nest>", CacheNode.class.getName())) {
            SystemConfig config = SystemConfig.getInstance();
            String name = "prices-" + System.nanoTime();
            CacheNode center = (CacheNode) server.proxy(CacheNode.class, "center");

            // what node a's push does when it arrives
            center.update(name, "pen", 2, "a");
            assertEquals(2, config.<Cache<String, Object>>get(Cache.class, name).getCache("pen"));
            assertEquals("/b update[" + name + ", pen, 2, center]", nodes.calls.poll(5, TimeUnit.SECONDS));
            assertNull(nodes.calls.poll(300, TimeUnit.MILLISECONDS));

            center.registerNode(nodes.url("/d"), "d");
            center.remove(name, "pen", "b");
            String remove = " remove[" + name + ", pen, center]";
            assertEquals(new HashSet<>(Arrays.asList("/a" + remove, "/d" + remove)),
                    new HashSet<>(Arrays.asList(nodes.calls.poll(5, TimeUnit.SECONDS), nodes.calls.poll(5, TimeUnit.SECONDS))));
            assertNull(config.<Cache<String, Object>>get(Cache.class, name).getCache("pen"));
        }
    }
}
