package net.galnenia.nest.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;
import net.galnenia.nest.BeanContainer;

import org.junit.jupiter.api.Test;

class RemoteBeanFactoryTest {

    public static class Counter {
        public int add(String key, int delta) {
            return 0;
        }
    }

    @Test
    void callsGoToTheRemoteBeanOverHttp() throws Exception {
        // a stand-in peer of the bean: records each call and answers with the delta plus 10
        ObjectSerializer serializer = ObjectSerializers.getDefaultObjectSerializer();
        List<Object[]> calls = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/beans", exchange -> {
            try {
                Object[] call = (Object[]) serializer.deserialize(exchange.getRequestBody());
                calls.add(call);
                byte[] body = serializer.serialize((Integer) ((Object[]) call[4])[1] + 10);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (ClassNotFoundException ex) {
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        try {
            RemoteBeanFactory factory = new RemoteBeanFactory();
            factory.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/beans");
            factory.setTimeout(2000);
            BeanContainer container = new BeanContainer();
            container.addFactory(Counter.class, "hits", factory);

            Counter counter = container.get(Counter.class, "hits");
            assertEquals(15, counter.add("page", 5));
            assertArrayEquals(new Object[]{Counter.class.getName(), "hits", "add", new String[]{"java.lang.String", "int"},
                    new Object[]{"page", 5}}, calls.get(0));
            // methods of Object stay local
            assertEquals(counter.hashCode(), counter.hashCode());
            assertEquals(1, calls.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aRemoteExceptionIsThrownByTheProxy() throws Exception {
        ObjectSerializer serializer = ObjectSerializers.getDefaultObjectSerializer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = serializer.serialize(new IllegalStateException("counter is closed"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            RemoteBeanFactory factory = new RemoteBeanFactory();
            factory.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Counter counter = (Counter) factory.newInstance(Counter.class, null, "hits");
            IllegalStateException ex = assertThrows(IllegalStateException.class, () -> counter.add("page", 1));
            assertEquals("counter is closed", ex.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
