/*
 * Builds two containers, each loading its own nest.xml. Each file gives the factory this node's
 * RMI port and the other node's port as server. It then checks that an update on node a shows up
 * on node b while a plain set does not. Both ehcache managers, named "nest-" plus the port, are
 * shut down in finally.
 */
package net.galnenia.nest.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.galnenia.commons.cache.Cache;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.xml.XmlInjectLoader;
import net.sf.ehcache.CacheManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two nodes, each a container whose nest.xml declares an EhcacheCacheFactory with its own RMI
 * port and the other node as server: the factory fills in its built-in template, and a cache
 * update on one node reaches the other; a plain set stays local.
 */
class EhcacheCacheFactoryTest {

    @TempDir
    Path root;

    /**
     * Binds port 0 to get a port the system picks, then closes the socket so the factory can bind
     * it; the port is only known to be free at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each node gets its own directory, because both containers read a file called nest.xml.
     */
    private Cache<String, Object> node(String name, int port, int otherPort) throws Exception {
        Path dir = Files.createDirectories(root.resolve(name));
        Files.write(dir.resolve("nest.xml"), ("<nest>"
                + "<factory name=\"ehcache\" type=\"net.galnenia.nest.cache.EhcacheCacheFactory\" hostName=\"127.0.0.1\""
                + " port=\"" + port + "\" servers=\"127.0.0.1:" + otherPort + "\"/>"
                + "<bean class=\"net.galnenia.commons.cache.Cache\" name=\"prices\" factory=\"ehcache\"/>"
                + "</nest>").getBytes(StandardCharsets.UTF_8));
        BeanContainer container = new BeanContainer();
        new XmlInjectLoader(dir.toString(), "nest.xml", container);
        return container.get(Cache.class, "prices");
    }

    @Test
    void updatesAreReplicatedToTheOtherNode() throws Exception {
        int portA = freePort();
        int portB = freePort();
        Cache<String, Object> a = node("a", portA, portB);
        // Node a names portB as its server and b names portA, so each one sends to the other.
        Cache<String, Object> b = node("b", portB, portA);
        try {
            a.set("ink", 1);
            a.update("pen", 2);
            Object pen = null;
            // Replication is asynchronous, so node b is polled up to 100 times at 100 ms, about 10
            // seconds, stopping as soon as the value appears.
            for (int i = 0; i < 100 && pen == null; i++) {
                Thread.sleep(100);
                pen = b.getCache("pen");
            }
            assertEquals(2, pen);
            assertEquals(1, a.getCache("ink"));
            // The set on node a was never sent, so node b has no "ink".
            assertNull(b.getCache("ink"));
        } finally {
            // Both managers are stopped even when an assertion fails.
            CacheManager.getCacheManager("nest-" + portA).shutdown();
            CacheManager.getCacheManager("nest-" + portB).shutdown();
        }
    }
}
