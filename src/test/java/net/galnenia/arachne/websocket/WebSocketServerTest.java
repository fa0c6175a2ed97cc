/*
 * Runs each of the two WebSocket server implementations, picked by the parameter 1 or 2, on a free
 * loopback port with one EchoServlet registered at /echo. Each test then drives the server with a
 * WebSocketClient or a raw socket. start builds the server, configures it and starts it. The tests
 * wait on blocking queues with five-second timeouts, so a missing event shows up as a null poll or
 * a failed await rather than a hang. The servlet's events queue records what the server side saw,
 * and the tests compare it with what the client received.
 */
package net.galnenia.arachne.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import net.galnenia.commons.util.Jobs;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The own WebSocket servers (stream-based 1 and NIO 2) talking to WebSocketClient on loopback.
 */
class WebSocketServerTest {

    /** Echoes each text message and records what the server side saw. */
    static class EchoServlet implements WebSocketServlet {
        /**
         * Bounded to ten entries, and add throws IllegalStateException when the queue is full; no
         * test here records more than an open and a close.
         */
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);

        @Override
        public void onOpen(WebSocketSession session) throws Exception {
            // The name parameter arrives percent-decoded, so the client's a%20b is recorded as a
            // b, as the first test asserts.
            events.add("open " + session.getUri() + " name=" + session.getRequest().getParameter("name"));
        }

        @Override
        public void onMessage(WebSocketMessage message, WebSocketSession session) throws Exception {
            if (message.getText().equals("bye")) {
                // Closing here makes the server send a close frame with code 1000 and reason done,
                // which the client's and the servlet's onClose callbacks both report.
                session.close(1000, "done");
            } else {
                session.sendText("echo:" + message.getText());
            }
        }

        @Override
        public void onClose(WebSocketSession session, int code, String reason) throws Exception {
            events.add("close " + code + " " + reason);
        }
    }

    /**
     * Binding port 0 lets the operating system pick a free port; the socket is closed on return so
     * the server can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * kind 1 selects WebSocketServer1 and any other value selects WebSocketServer2; the ping
     * interval and the servlet are set before start is called.
     */
    private static WebSocketServer start(int kind, EchoServlet servlet, int port, int pingInterval) throws Exception {
        IntFunction<WebSocketServer> factory = kind == 1 ? WebSocketServer1::new : WebSocketServer2::new;
        WebSocketServer server = factory.apply(port);
        server.setPingInterval(pingInterval);
        server.registerServlet("/echo", servlet);
        server.start();
        return server;
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2 })
    void echoesTextAndServerCloses(int kind) throws Exception {
        int port = freePort();
        EchoServlet servlet = new EchoServlet();
        // A large ping interval keeps pings out of this test.
        start(kind, servlet, port, 300000);

        CountDownLatch handshake = new CountDownLatch(1);
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        WebSocketClient client = new WebSocketClient("http://127.0.0.1:" + port + "/echo?name=a%20b") {
            @Override
            protected void onOpen() {
                handshake.countDown();
            }

            @Override
            protected void onMessage(ArachneWebSocketMessage message) {
                received.add(message.getText());
            }

            @Override
            protected void onClose(int code, String reason) {
                received.add("closed " + code + " " + reason);
            }
        };
        client.open();
        // Both sides are awaited separately, because the client's onOpen and the servlet's open
        // event fire on different ends of the connection.
        assertTrue(handshake.await(5, TimeUnit.SECONDS), "handshake");
        assertEquals("open /echo name=a b", servlet.events.poll(5, TimeUnit.SECONDS));

        client.sendText("hello");
        assertEquals("echo:hello", received.poll(5, TimeUnit.SECONDS));
        client.sendText("second");
        assertEquals("echo:second", received.poll(5, TimeUnit.SECONDS));

        // the server closes: both sides see the code and reason of its close frame
        client.sendText("bye");
        assertEquals("closed 1000 done", received.poll(5, TimeUnit.SECONDS));
        assertEquals("close 1000 done", servlet.events.poll(5, TimeUnit.SECONDS));
        assertTrue(client.isClosed());
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2 })
    void keepsAClientThatAnswersPings(int kind) throws Exception {
        int port = freePort();
        EchoServlet servlet = new EchoServlet();
        // A ping interval of 500 against the 2500 sleep below leaves room for several ping rounds
        // while the connection is idle.
        start(kind, servlet, port, 500);
        Jobs.start();
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        WebSocketClient client = new WebSocketClient("http://127.0.0.1:" + port + "/echo") {
            @Override
            protected void onMessage(ArachneWebSocketMessage message) {
                received.add(message.getText());
            }
        };
        client.open();
        assertTrue(servlet.events.poll(5, TimeUnit.SECONDS).startsWith("open"));
        // idle for several ping rounds, the client answering each ping with a pong
        Thread.sleep(2500);
        // A null poll means no close event was recorded, so the server kept the idle client that
        // answered its pings.
        assertEquals(null, servlet.events.poll());
        client.sendText("still here");
        assertEquals("echo:still here", received.poll(5, TimeUnit.SECONDS));
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2 })
    void refusesUnknownUriAndPlainRequest(int kind) throws Exception {
        int port = freePort();
        start(kind, new EchoServlet(), port, 300000);
        // Complete upgrade headers, used to show that the path alone decides the 404 below.
        String upgrade = "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n";
        // An unregistered path gets 404 even with upgrade headers, and a request to /echo without
        // upgrade headers gets 400.
        assertEquals("HTTP/1.1 404 Not Found", statusLine(port, "GET /other HTTP/1.1\r\n" + upgrade + "\r\n"));
        assertEquals("HTTP/1.1 400 Bad Request", statusLine(port, "GET /echo HTTP/1.1\r\nHost: x\r\n\r\n"));
    }

    /**
     * Writes the raw request bytes and returns only the first response line; the five-second read
     * timeout stops a silent server from blocking the test.
     */
    private static String statusLine(int port, String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
        }
    }
}
