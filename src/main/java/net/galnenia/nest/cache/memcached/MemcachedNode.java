package net.galnenia.nest.cache.memcached;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.galnenia.commons.util.IOUtils;

/**
 * One memcached server, "host" or "host:port" (port 11211 by default), with the weight that sets
 * its share of the keys. Connections are opened on demand and kept for reuse once released.
 */
public class MemcachedNode {

    public static final int DEFAULT_PORT = 11211;

    private final String host;
    private final int port;
    private final float weight;
    /**
     * Shared by all threads using the node; released sockets pile up here without a limit.
     */
    private final ConcurrentLinkedQueue<Socket> idles = new ConcurrentLinkedQueue<>();

    public MemcachedNode(String server, float weight) {
        int index = server.lastIndexOf(':');
        // Split at the last colon; a colon at index 0 leaves the whole string as the host with
        // port 11211.
        if (index > 0) {
            this.host = server.substring(0, index);
            this.port = Integer.parseInt(server.substring(index + 1).trim());
        } else {
            this.host = server;
            this.port = DEFAULT_PORT;
        }
        this.weight = weight;
    }

    public MemcachedNode(String server) {
        this(server, 1);
    }

    public float getWeight() {
        return weight;
    }

    /**
     * A new connection of its own, which the caller closes.
     */
    Socket createSocket() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port));
        // Requests are short round trips, so small writes are not held back waiting for an ack.
        socket.setTcpNoDelay(true);
        return socket;
    }

    /**
     * An idle connection if there is one, else a new one; hand it back with release.
     */
    Socket getSocket() throws IOException {
        Socket socket;
        while ((socket = idles.poll()) != null) {
            // Closed sockets are dropped from the pool and the next one is tried.
            if (!socket.isClosed()) {
                return socket;
            }
        }
        return createSocket();
    }

    /**
     * A connection whose stream is in step with the server is kept; any other is closed.
     */
    void release(Socket socket, boolean reusable) {
        if (reusable) {
            idles.add(socket);
        } else {
            IOUtils.close(socket);
        }
    }
}
