package net.galnenia.nest.cache;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpServer;

import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;

/**
 * Stand-in for the other cache nodes: takes the calls that RemoteBeanFactory proxies post, records
 * each as "path method(args)" and answers null.
 */
class RecordingNodes implements AutoCloseable {

    /**
     * A blocking queue, so tests can wait with a timeout for calls that the server thread records.
     */
    final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    private final HttpServer server;

    RecordingNodes() throws Exception {
        ObjectSerializer serializer = ObjectSerializers.getDefaultObjectSerializer();
        // Port 0 takes any free port, and url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // {class name, bean name, method name, parameter class names, arguments}
                Object[] call = (Object[]) serializer.deserialize(exchange.getRequestBody());
                // Records, for example, "/b update[prices-1, pen, 2, a]".
                calls.add(exchange.getRequestURI().getPath() + " " + call[2] + Arrays.toString((Object[]) call[4]));
                // The reply is a serialized null, the result every recorded call gets.
                byte[] body = serializer.serialize(null);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (ClassNotFoundException ex) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
    }

    /** The URL of the node at the path. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
