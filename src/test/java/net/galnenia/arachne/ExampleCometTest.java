package net.galnenia.arachne;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;


import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The comet servlets of the example on Jetty 8: demo.Feed!ticks pushes three messages and closes,
 * held open by Servlet 3 async mode, by Jetty 8 continuations, by a WebSocket, and by the WebLogic
 * servlet on its stand-in (stubs/weblogic, which also uses async mode).
 */
class ExampleCometTest {

    private static Server server;
    private static ExampleHttp http;

    @BeforeAll
    static void start() throws Exception {
        server = ExampleHttp.startJetty8(context -> {
            ServletHolder weblogic = new ServletHolder();
            weblogic.setClassName("net.galnenia.arachne.comet.WeblogicCometServlet");
            weblogic.setAsyncSupported(true);
            context.getServletHandler().addServletWithMapping(weblogic, "*.wlcomet");
        });
        // The port is only known once the server has started, so the client is made after
        // startJetty8.
        http = new ExampleHttp(ExampleHttp.port(server));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String ticks(String extension, String accept) throws Exception {
        // With n=3 the feed closes after three ticks, so reading the body to its end returns.
        return http.send(http.request("/demo/Feed!ticks." + extension + "?n=3").header("Accept", accept)).body();
    }

    @Test
    void servlet3AsyncPushesUntilClosed() throws Exception {
        assertEquals("\"tick 1\"\n\"tick 2\"\n\"tick 3\"\n", ticks("comet", "application/json"));
        // As an event stream, each tick is an "event: script" block and an "end" event follows the
        // last tick.
        assertEquals("event: script\ndata: \"tick 1\"\n\nevent: script\ndata: \"tick 2\"\n\nevent: script\ndata: \"tick 3\"\n\n"
                + "event: end\ndata: end\n\n", ticks("comet", "text/event-stream"));
    }

    @Test
    void jetty8ContinuationsPush() throws Exception {
        assertEquals("\"tick 1\"\n\"tick 2\"\n\"tick 3\"\n", ticks("jcomet", "application/json"));
    }

    @Test
    void weblogicFutureResponsePushes() throws Exception {
        assertEquals("\"tick 1\"\n\"tick 2\"\n\"tick 3\"\n", ticks("wlcomet", "application/json"));
    }

    @Test
    void jetty8WebSocketPushes() throws Exception {
        List<String> messages = new ArrayList<>();
        CompletableFuture<Integer> closed = new CompletableFuture<>();
        HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + ExampleHttp.port(server) + "/demo/Feed!ticks.wscomet?n=3"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        messages.add(data.toString());
                        // The JDK WebSocket delivers one message per request. Without asking for
                        // the next, only the first tick would arrive.
                        webSocket.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                        // The close code is kept; 1000 is a normal closure.
                        closed.complete(statusCode);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        assertEquals(1000, closed.get(10, TimeUnit.SECONDS));
        // The ticks are checked only after the close, by which time all three have been received.
        assertEquals(List.of("\"tick 1\"", "\"tick 2\"", "\"tick 3\""), messages);
    }
}
