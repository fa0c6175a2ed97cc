package net.galnenia.arachne;

import java.io.File;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Consumer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * An HTTP client for the example web application (example/ of the project) served on a loopback
 * port; it keeps the cookies the server sets, as a browser does.
 */
public class ExampleHttp {

    /** The example's web root. */
    static final String WEB_ROOT = new File("example").getAbsolutePath();

    private final String base;
    /**
     * HTTP/1.1 is fixed so no HTTP/2 upgrade is attempted on plain http. The CookieManager keeps
     * the session across the requests of one instance.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Serves the example on Jetty 8 as Jetty8Start does (a web application at "/" whose resource
     * base is the example) on a free loopback port; setup may add to the context before it starts.
     */
    public static Server startJetty8(Consumer<WebAppContext> setup) throws Exception {
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 picks a free port; port() reads it after start.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setResourceBase(WEB_ROOT);
        // setup runs before the handler is set and the server starts, so what it adds is in place
        // when the context starts.
        setup.accept(context);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int port(Server server) {
        // The first connector is the only one added, and its local port is known only after start.
        return server.getConnectors()[0].getLocalPort();
    }

    ExampleHttp(int port) {
        // The client uses the same loopback address the connector listens on.
        base = "http://127.0.0.1:" + port;
    }

    HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    HttpResponse<String> post(String path, String contentType, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Sends a GET over a plain socket with the given extra header lines (for headers the JDK client
     * does not send, such as Host or proxy-*) and gives the whole response, status line first.
     */
    static String rawGet(int port, String path, String headers) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // HTTP/1.0 makes the server close the connection after the response, so readAllBytes
            // ends. Each header line must end in CRLF, and the trailing CRLF ends the header
            // block.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // The headers are ASCII, so decoding the whole response as UTF-8 also keeps UTF-8
            // bodies readable.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(base + path));
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return send(request, HttpResponse.BodyHandlers.ofString());
    }

    <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> body) throws Exception {
        // Every request sent here gets a 30-second timeout.
        return client.send(request.timeout(Duration.ofSeconds(30)).build(), body);
    }
}
