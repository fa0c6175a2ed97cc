/*
 * Exercises memcached at two levels against the same server. MemcachedClient is built by
 * MemcachedClientFacotry from an XML element and tested once per protocol. BinaryCommand and
 * LineCommand are called directly on a socket from MemcachedNode. Every key carries nanoTime, so
 * runs sharing the server do not see each other's keys. Each test opens its own connection or
 * client.
 */
package net.galnenia.nest.cache.memcached;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.galnenia.commons.util.xml.XmlUtils;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Runs against a memcached server on loopback (set up by .ci/run): MEMCACHED_SERVER as "host:port"
 * from the environment, else 127.0.0.1:11211.
 */
public class MemcachedClientTest {

    /**
     * Read once when the class loads; MemcachedCacheTest builds its nest.xml with this value too.
     */
    static final String SERVER = System.getenv("MEMCACHED_SERVER") == null ? "127.0.0.1:11211"
            : System.getenv("MEMCACHED_SERVER");

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A client as MemcachedClientFacotry builds it from its XML element.
     */
    private static MemcachedClient client(String command) throws Exception {
        // The element has a node with server and weight 1.5 and a bare node with no attributes;
        // config and create must accept both.
        Element element = XmlUtils.createDocument(("<memcached command=\"" + command + "\"><node server=\"" + SERVER
                + "\" weight=\"1.5\"/><node/></memcached>").getBytes(StandardCharsets.UTF_8)).getDocumentElement();
        MemcachedClientFacotry factory = new MemcachedClientFacotry();
        // The second argument is passed as null.
        factory.config(element, null);
        return factory.create();
    }

    /**
     * The server lists new keys in its cache dump once its LRU has settled them, which takes a
     * moment.
     */
    static boolean listed(MemcachedClient client, String key) throws Exception {
        // Tries 50 times 100 ms, about 5 seconds, and returns false instead of waiting forever if
        // the key never shows up.
        for (int i = 0; i < 50; i++) {
            if (client.getKeys().contains(key)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static void setGetDeleteKeys(String command) throws Exception {
        MemcachedClient client = client(command);
        String key = "nest-test:" + command + ":" + System.nanoTime();

        // A fresh key must read as null and not exist before anything is written.
        assertNull(client.get(key));
        assertFalse(client.keyExists(key));

        client.set(key, bytes("first"));
        // The second set replaces the first and also stores flags, 7 here, which get returns with
        // the value.
        client.set(key, bytes("second value"), 7, 60);
        MemcachedData data = client.get(key);
        assertArrayEquals(bytes("second value"), data.getValue());
        assertEquals(7, data.getFlags());
        // A stored item has a non-zero cas value.
        assertTrue(data.getCas() != 0);
        assertTrue(client.keyExists(key));
        assertTrue(listed(client, key));

        // Delete reports whether something was removed: true the first time, false once the key is
        // gone.
        assertTrue(client.delete(key));
        assertFalse(client.delete(key));
        assertNull(client.get(key));
    }

    @Test
    void binaryClientSetsGetsDeletesAndListsKeys() throws Exception {
        setGetDeleteKeys("binary");
    }

    @Test
    void lineClientSetsGetsDeletesAndListsKeys() throws Exception {
        setGetDeleteKeys("line");
    }

    /**
     * Both protocols give the same answers on the same server, including the refusals.
     */
    @Test
    void commandsAgreeOnCountersAppendsAndRefusals() throws Exception {
        // The same steps run once per protocol, each on a new socket that try-with-resources
        // closes.
        for (MemcachedCommand command : new MemcachedCommand[] { BinaryCommand.INSTANCE, LineCommand.INSTANCE }) {
            MemcachedNode node = new MemcachedNode(SERVER);
            try (Socket socket = node.createSocket()) {
                String key = "nest-test:counter:" + System.nanoTime();
                // The key starts out missing, so the first increment creates it with the initial
                // 10. The second adds 5, giving 15, and decrementing by 3 gives 12.
                assertEquals(10, command.increment(socket, key, 5, 10, 0));
                assertEquals(15, command.increment(socket, key, 5, 10, 0));
                assertEquals(12, command.decrement(socket, key, 3, 0, 0));

                String text = key + ":text";
                // Append needs an existing item, so it is refused on the new text key.
                MemcachedException ex = assertThrows(MemcachedException.class,
                        () -> command.append(socket, text, bytes("x")));
                assertEquals(ResponseStatus.ITEM_NOT_STORED, ex.getStatus());
                command.add(socket, text, bytes("b"), 0, 0);
                // Add refuses a key that exists; the two protocols may report this with either
                // status, so both are accepted.
                ex = assertThrows(MemcachedException.class, () -> command.add(socket, text, bytes("b"), 0, 0));
                assertTrue(ex.getStatus() == ResponseStatus.KEY_EXISTS
                        || ex.getStatus() == ResponseStatus.ITEM_NOT_STORED);
                command.append(socket, text, bytes("c"));
                command.prepend(socket, text, bytes("a"));
                MemcachedData data = command.get(socket, text);
                // "b" with "c" appended and "a" prepended gives "abc".
                assertArrayEquals(bytes("abc"), data.getValue());

                // a cas from an earlier read is refused once the item has changed
                command.set(socket, text, bytes("changed"), 0, 0);
                // data holds the cas from before the set, so this cas is refused.
                ex = assertThrows(MemcachedException.class,
                        () -> command.cas(socket, text, data.getCas(), bytes("late"), 0, 0));
                assertEquals(ResponseStatus.KEY_EXISTS, ex.getStatus());

                // Touch succeeds on an existing item; gat returns the current value while it sets
                // the new expiry.
                assertTrue(command.touch(socket, text, 60));
                assertArrayEquals(bytes("changed"), command.gat(socket, text, 60).getValue());
                // stat with null returns the general statistics, and version reports a 1.x server.
                assertTrue(command.stat(socket, null).containsKey("curr_items"));
                assertTrue(command.version(socket).startsWith("1."));
                command.noop(socket);
                assertTrue(command.delete(socket, key));
                assertTrue(command.delete(socket, text));
                // Once the item is deleted, touch reports false instead of throwing.
                assertFalse(command.touch(socket, text, 60));
            }
        }
    }

    @Test
    void cacheDumpNeedsTheTextProtocol() throws Exception {
        try (Socket socket = new MemcachedNode(SERVER).createSocket()) {
            // The binary protocol refuses a cache dump with NOT_SUPPORTED.
            MemcachedException ex = assertThrows(MemcachedException.class,
                    () -> BinaryCommand.INSTANCE.statCacheDump(socket, 1, 0, new java.util.ArrayList<>()));
            assertEquals(ResponseStatus.NOT_SUPPORTED, ex.getStatus());
        }
    }
}
