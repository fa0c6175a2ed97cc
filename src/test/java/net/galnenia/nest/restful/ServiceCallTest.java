/*
 * Runs REST client proxies of the Shop interface against a JDK HttpServer on loopback, checking
 * both the request each proxy call sent and the value it parsed from the reply. Each test gets a
 * fresh server on a free port and a log provider whose logs all append debug lines to one shared
 * buffer, and stop undoes both. answer records the method, URI, X-Token, Content-Type and body of
 * every request in last, then picks a canned reply by path and method. A call followed by a check
 * of last therefore proves what went over the wire.
 */
package net.galnenia.nest.restful;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.galnenia.commons.log.AbstractLog;
import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.log.LogProvider;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * REST client proxies against a JDK HttpServer on loopback that answers each call and records the
 * request it got.
 */
class ServiceCallTest {

    /**
     * Plain bean that the JSON and XML replies are mapped onto; a new Item has id 0, which the
     * POST route relies on.
     */
    public static class Item {
        private long id;
        private String name;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Each method uses a different kind of binding: path variable, query parameter and header;
     * JSON body; XML both ways; form fields; raw stream; and an error reply. The paths match the
     * routes in answer.
     */
    public interface Shop {
        @Call(path = "/items/{id}", method = HttpMethod.GET)
        Item get(@Path("id") long id, @Param("lang") String lang, @Header(name = "X-Token") String token);

        @Call(path = "/items", method = HttpMethod.POST)
        Item add(@RequestBody Item item);

        @Call(path = "/items/{id}", method = HttpMethod.PUT)
        @RequestXml
        @ResponseXml
        Item put(@Path("id") long id, @RequestBody Item item);

        @Call(path = "/items/{id}", method = HttpMethod.DELETE)
        String delete(@Path("id") long id) throws RestfulException;

        @Call(path = "/login", method = HttpMethod.POST)
        @Form
        Map<String, Object> login(@RequestBody("user") String user, @RequestBody("password") String password);

        @Call(path = "/files", method = HttpMethod.POST)
        byte[] upload(@RequestBody InputStream in);
    }

    private HttpServer server;
    private String base;
    /** method, URI, X-Token, Content-Type and body of the last request */
    private volatile String last;
    /**
     * Shared by every RecordingLog made by the provider, and appended to only under its own
     * monitor.
     */
    private final StringBuilder log = new StringBuilder();

    @TempDir
    java.nio.file.Path webRoot;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context on "/" sends every path to answer, including unknown ones, which get
        // the 404 reply.
        server.createContext("/", this::answer);
        server.start();
        // No trailing slash here; the first test adds one and the nest.xml test does not, and both
        // expect the same request path.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before any call so that CallLog's debug lines land in log; both overloads hand out a
        // new RecordingLog, and all of them write to the same buffer.
        LogManager.setProvider(new LogProvider() {
            @Override
            public Log getLog(String name) {
                return new RecordingLog();
            }

            @Override
            public Log getLog(Class<?> c) {
                return new RecordingLog();
            }
        });
    }

    @AfterEach
    void stop() {
        LogManager.setProvider(null);
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // The whole body is read before anything else; a GET has an empty body, so last then ends
        // in "\n".
        String body = new String(IOUtils.streamToBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String uri = exchange.getRequestURI().toString();
        // getFirst gives null for an absent header, and concatenation writes it as "null", which
        // the assertions expect, e.g. "GET /items/7?lang=en\nt1\nnull\n".
        last = method + " " + uri + "\n" + exchange.getRequestHeaders().getFirst("X-Token") + "\n"
                + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body;
        // Routing uses the path without the query, while last keeps the full URI with the query.
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/items/") && "GET".equals(method)) {
            // substring(7) drops the 7 characters of "/items/", so /items/7 answers with id 7.
            reply(exchange, 200, "application/json", "{\"id\":" + path.substring(7) + ",\"name\":\"apple\"}");
        } else if (path.equals("/items")) {
            // Echoes the posted JSON with "id":0 turned into "id":8, so a new Item comes back with
            // id 8; this Content-Type carries a charset parameter.
            reply(exchange, 200, "application/json;charset=UTF-8", body.replace("\"id\":0", "\"id\":8"));
        } else if (path.startsWith("/items/") && "PUT".equals(method)) {
            // XML reply for PUT, with the id taken from the path and the name fixed as pear.
            reply(exchange, 200, "application/xml", "<item><id>" + path.substring(7) + "</id><name>pear</name></item>");
        } else if (path.equals("/login")) {
            // Puts the raw form body inside a JSON string, so the test reads the encoded form back
            // from the map.
            reply(exchange, 200, "application/json", "{\"form\":\"" + body + "\"}");
        } else if (path.equals("/files")) {
            // Reverses the body as text, so "abc" comes back as "cba".
            reply(exchange, 200, "application/octet-stream", new StringBuilder(body).reverse().toString());
        } else {
            // DELETE falls through to here because no branch above matches it; the proxy turns the
            // 404 into a RestfulException.
            reply(exchange, 404, "text/plain", "no such item");
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        // The length is known up front, so the response has a fixed length; the headers must be
        // sent before the body is written.
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        // Closing the body stream ends the exchange.
        out.close();
    }

    @Test
    void proxyCallsEachMethodAndParsesTheReply() throws Exception {
        ServiceCall<Shop> call = new ServiceCall<>(Shop.class);
        // The trailing slash must not produce a double slash: the assertion below expects
        // /items/7.
        call.setServer(base + "/");
        Shop shop = call.create();

        Item item = shop.get(7, "en", "t1");
        // The path variable, the lang query parameter and the X-Token header all show up; there is
        // no body, so the Content-Type is null.
        assertEquals("GET /items/7?lang=en\nt1\nnull\n", last);
        assertEquals(7, item.getId());
        assertEquals("apple", item.getName());

        Item apple = new Item();
        apple.setName("apple");
        item = shop.add(apple);
        assertTrue(last.startsWith("POST /items\nnull\napplication/json"), last);
        assertTrue(last.endsWith("\"name\":\"apple\"}"), last);
        // The 8 comes from the server's replacement of "id":0, so this proves the reply was parsed
        // and not just echoed back.
        assertEquals(8, item.getId());
        assertEquals("apple", item.getName());

        Item pear = new Item();
        pear.setName("pear");
        item = shop.put(9, pear);
        // @RequestXml sends application/xml, and @ResponseXml makes the proxy parse the XML reply.
        assertTrue(last.startsWith("PUT /items/9\nnull\napplication/xml"), last);
        assertTrue(last.contains("<name>pear</name>"), last);
        assertEquals(9, item.getId());
        assertEquals("pear", item.getName());

        Map<String, Object> form = shop.login("ann", "a&b");
        assertTrue(last.startsWith("POST /login\nnull\napplication/x-www-form-urlencoded"), last);
        // The & inside "a&b" is encoded as %26, so it does not split the form into a third field.
        assertEquals("user=ann&password=a%26b", form.get("form"));

        byte[] reversed = shop.upload(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)));
        assertTrue(last.startsWith("POST /files\nnull\napplication/octet-stream"), last);
        assertArrayEquals("cba".getBytes(StandardCharsets.UTF_8), reversed);

        // The 404 reply becomes a RestfulException whose message carries the reply body.
        RestfulException ex = assertThrows(RestfulException.class, () -> shop.delete(404));
        assertTrue(last.startsWith("DELETE /items/404\n"), last);
        assertTrue(ex.getMessage().contains("no such item"), ex.getMessage());
    }

    @Test
    void restfulFactoryOfNestXmlLogsTheCall() throws Exception {
        // The bean uses the restful factory, a server with no trailing slash, logging on, and a
        // fixed X-Token header of t2.
        Files.write(webRoot.resolve("nest.xml"), ("<nest><bean class=\"" + Shop.class.getName() + "\" factory=\"restful\""
                + " server=\"" + base + "\" log=\"true\"><header name=\"X-Token\">t2</header></bean></nest>")
                .getBytes(StandardCharsets.UTF_8));
        BeanContainer container = new BeanContainer();
        new XmlInjectLoader(webRoot.toString(), "nest.xml", container);

        Shop shop = container.get(Shop.class);
        // With lang and token null, no query string is sent and X-Token comes from nest.xml, as
        // the next assertion shows.
        assertEquals("apple", shop.get(3, null, null).getName());
        assertEquals("GET /items/3\nt2\nnull\n", last);
        String text = log.toString();
        // The call line has a CRLF between the method name and the url.
        assertTrue(text.contains("restful call " + Shop.class.getName() + ".get\r\nurl " + base + "/items/3"), text);
        assertTrue(text.contains("restful response " + Shop.class.getName() + ".get,consume:"), text);
        assertTrue(text.contains("{\"id\":3,\"name\":\"apple\"}"), text);
    }

    /** Keeps the debug lines that CallLog writes. */
    private class RecordingLog extends AbstractLog {
        /**
         * Only debug is recorded, since it is the level whose lines the test checks; every other
         * level is dropped.
         */
        @Override
        public void debug(String s) {
            synchronized (log) {
                log.append(s).append('\n');
            }
        }

        @Override
        public void info(String s) {
        }

        @Override
        public void warn(String s) {
        }

        @Override
        public void warn(Throwable th) {
        }

        @Override
        public void warn(String s, Throwable th) {
        }

        @Override
        public void error(String s) {
        }

        @Override
        public void error(Throwable th) {
        }

        @Override
        public void error(String s, Throwable th) {
        }

        @Override
        public void fatal(String s) {
        }

        @Override
        public void fatal(Throwable th) {
        }

        @Override
        public void fatal(String s, Throwable th) {
        }
    }
}
