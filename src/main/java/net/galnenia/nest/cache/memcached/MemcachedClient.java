package net.galnenia.nest.cache.memcached;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;

/**
 * Client over one or more memcached servers. Each key goes to one node, picked by a hash of the
 * key over the nodes' weights, so a node of weight 2 holds about twice the keys of one of weight
 * 1. Requests use the binary protocol unless a command is set.
 */
public class MemcachedClient {

    /**
     * One request on a connection of the key's node.
     */
    private interface Operation<T> {
        T run(MemcachedCommand command, Socket socket) throws IOException, MemcachedException;
    }

    private final MemcachedNode[] nodes;
    /**
     * Summed once here; node weights are final, so the sum stays valid.
     */
    private final float totalWeight;
    private MemcachedCommand command;
    private ObjectSerializer serializer;

    public MemcachedClient(MemcachedNode[] nodes) {
        this.nodes = nodes;
        float weight = 0;
        for (MemcachedNode node : nodes) {
            weight += node.getWeight();
        }
        this.totalWeight = weight;
    }

    /**
     * A null command means the binary protocol.
     */
    public void setCommand(MemcachedCommand command) {
        this.command = command;
    }

    /**
     * Kept for the caches built on this client; the client itself stores bytes.
     */
    public ObjectSerializer getSerializer() {
        return serializer;
    }

    public void setSerializer(ObjectSerializer serializer) {
        this.serializer = serializer;
    }

    private MemcachedNode getNode(String key) {
        if (nodes.length == 0) {
            throw new IllegalStateException("no memcached node");
        }
        if (nodes.length == 1) {
            return nodes[0];
        }
        // CRC32 of the key's UTF-8 bytes, so a key maps to the same node for a given node list.
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(StandardCharsets.UTF_8));
        // The hash is spread over the sum of the weights, and each node takes its own stretch.
        float point = (float) ((double) crc.getValue() / (1L << 32) * totalWeight);
        for (MemcachedNode node : nodes) {
            point -= node.getWeight();
            if (point < 0) {
                return node;
            }
        }
        // Reached when float rounding leaves the point at or above 0, or when every weight is 0.
        return nodes[nodes.length - 1];
    }

    /**
     * The connection goes back to the node only after a complete exchange; after any failure it
     * is closed, as the stream may be out of step.
     */
    private <T> T execute(String key, Operation<T> operation) throws IOException, MemcachedException {
        MemcachedNode node = getNode(key);
        Socket socket = node.getSocket();
        boolean done = false;
        try {
            // The command is read on each request, so setCommand takes effect for later requests.
            T result = operation.run(command == null ? BinaryCommand.INSTANCE : command, socket);
            // Not reached when run throws, so release then closes the socket.
            done = true;
            return result;
        } finally {
            node.release(socket, done);
        }
    }

    /**
     * @return the item, or null when the key is absent
     */
    public MemcachedData get(String key) throws IOException, MemcachedException {
        return execute(key, (command, socket) -> command.get(socket, key));
    }

    /**
     * Stores without flags or expiry.
     */
    public long set(String key, byte[] value) throws IOException, MemcachedException {
        return set(key, value, 0, 0);
    }

    /**
     * @param expires seconds to live (or a unix time beyond 30 days), 0 for none
     */
    public long set(String key, byte[] value, int flags, int expires) throws IOException, MemcachedException {
        return execute(key, (command, socket) -> command.set(socket, key, value, flags, expires));
    }

    /**
     * @return false when the key was absent
     */
    public boolean delete(String key) throws IOException, MemcachedException {
        return execute(key, (command, socket) -> command.delete(socket, key));
    }

    public boolean keyExists(String key) throws IOException, MemcachedException {
        return execute(key, (command, socket) -> command.keyExists(socket, key));
    }

    /**
     * The keys the servers list in their cache dumps, read slab class by slab class. The dump is
     * served by the text protocol only, so this uses LineCommand on a connection of its own
     * whatever the command. The servers list only the items they have settled in their LRU, and
     * at most a couple of megabytes of them per slab class, so very new or very many keys may be
     * missing.
     */
    public List<String> getKeys() throws IOException, MemcachedException {
        List<DumpItem> items = new ArrayList<>();
        for (MemcachedNode node : nodes) {
            // Not taken from the pool, and closed at the end, so the pooled binary connections are
            // not touched.
            Socket socket = node.createSocket();
            try {
                // "items:<slab id>:number" gives the item count of each slab class in use.
                for (Map.Entry<String, String> entry : LineCommand.INSTANCE.stat(socket, "items").entrySet()) {
                    String[] parts = entry.getKey().split(":");
                    // Keys such as "items:1:age" are skipped; only a non-zero count leads to a
                    // dump.
                    if (parts.length == 3 && "number".equals(parts[2]) && !"0".equals(entry.getValue())) {
                        LineCommand.INSTANCE.statCacheDump(socket, Integer.parseInt(parts[1]), 0, items);
                    }
                }
            } finally {
                IOUtils.close(socket);
            }
        }
        List<String> keys = new ArrayList<>(items.size());
        for (DumpItem item : items) {
            keys.add(item.getKey());
        }
        return keys;
    }

}
