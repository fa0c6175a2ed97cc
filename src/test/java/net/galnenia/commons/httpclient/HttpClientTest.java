/*
 * Checks the HTTP client against an in-process com.sun HttpServer on a loopback port, started once
 * before all tests and stopped after them. The /echo context sends back the request's method, raw
 * query, Content-Type and body as GBK text, so each test can check both what the client sent and
 * how it decodes a charset; /missing always answers 404. Every test builds a request through
 * HttpClient, calls connect with a body content or null, and reads the HttpResponse, mostly
 * through the text helper.
 */
package net.galnenia.commons.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.json.JsonSerializer;

class HttpClientTest {
    /**
     * Shared by all tests; base holds the matching URL prefix and is only valid after start has
     * run.
     */
    private static HttpServer server;
    private static String base;

    /**
     * /echo answers with the method, the query, the Content-Type and the body of the request;
     * /missing answers 404.
     */
    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash with a fixed one; backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = IOUtils.streamToBytes(exchange.getRequestBody());
            // getRawQuery and getFirst return null when there is no query or no such header, and
            // string concatenation turns that into "null". A GET without query or body therefore
            // echoes "GET\nnull\nnull\n".
            String text = exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getRawQuery() + "\n"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(body, StandardCharsets.UTF_8);
            // Sent with mixed case so a test can look it up in lower case.
            exchange.getResponseHeaders().add("X-Echo", "yes");
            // length 0 makes the server send the reply chunked
            reply(exchange, 200, "text/plain; charset=GBK", text.getBytes("GBK"), true);
        });
        // Sent with a fixed length, unlike /echo, so both framings of a response body are
        // exercised.
        server.createContext("/missing", exchange -> reply(exchange, 404, "text/plain", "no such thing".getBytes(StandardCharsets.UTF_8), false));
        server.start();
        // Read back after start because port 0 was requested and the real port is only known now.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body, boolean chunked) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        // For sendResponseHeaders a length of 0 means chunked and a positive length means exactly
        // that many bytes. Headers must be added before this call.
        exchange.sendResponseHeaders(status, chunked ? 0 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Closing the body stream ends the exchange; without it the client would wait for the rest
        // of the reply.
        out.close();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String text(HttpResponse response) throws IOException {
        // Decodes with the charset the response reports, so a GBK reply reads correctly only if
        // the client takes the charset from Content-Type.
        return new String(IOUtils.streamToBytes(response.getInputStream()), response.getCharset());
    }

    @Test
    void getReadsStatusHeadersAndCharset() throws Exception {
        // connect(null) sends the request without a body.
        HttpResponse response = new HttpClient().request(base + "/echo?q=%E4%B8%AD", "GET").connect(null);

        assertEquals(200, response.getStatus());
        assertEquals("yes", response.getHeader("x-echo"));
        assertEquals("GBK", response.getCharset());
        // The query reaches the server still percent-encoded, so the client must not decode or
        // re-encode it.
        assertEquals("GET\nq=%E4%B8%AD\nnull\n", text(response));
    }

    @Test
    void cachedBodyCanBeReadAgain() throws Exception {
        HttpResponse response = new HttpClient().request(base + "/echo", "GET").connect(null);

        // The body is read into CacheData first; the second read through text must still return
        // it, so reading must not consume it for good.
        CacheData cacheData = response.getInputStreamAndCache();
        assertEquals("GET\nnull\nnull\n", new String(cacheData.getBytes(), "GBK"));
        assertEquals("GET\nnull\nnull\n", text(response));
    }

    @Test
    void postsAUrlEncodedForm() throws Exception {
        HttpForm form = new HttpForm();
        form.addParameter("name", "中 文");
        form.addParameter("n", 5);

        HttpResponse response = new HttpClient().post(base + "/echo").connect(form);

        // UTF-8 form encoding: the space becomes "+", each other byte becomes a %XX escape, the
        // number is sent as 5, and pairs are joined with "&" in the order they were added.
        assertEquals("POST\nnull\napplication/x-www-form-urlencoded; charset=UTF-8\nname=%E4%B8%AD+%E6%96%87&n=5", text(response));
    }

    @Test
    void uploadsAFileAsMultipart() throws Exception {
        HttpForm form = new HttpForm();
        form.addParameter("title", "report");
        form.addParameter("file", new InputFile("line 1\nline 2".getBytes(StandardCharsets.UTF_8), "a.txt", "text/plain"));

        String text = text(new HttpClient().post(base + "/echo").connect(form));

        String[] lines = text.split("\n", 4);
        assertTrue(lines[2].startsWith("multipart/form-data; boundary="), lines[2]);
        // The boundary is chosen by the client, so it is read from the echoed Content-Type.
        String boundary = lines[2].substring("multipart/form-data; boundary=".length());
        // Each part starts with "--" boundary and CRLF, then its headers, a blank line, the value
        // and CRLF; the file part also carries the file name and its own Content-Type; the body
        // ends with "--" boundary "--" and CRLF.
        assertEquals("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"title\"\r\n\r\nreport\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline 1\nline 2\r\n"
                + "--" + boundary + "--\r\n", lines[3]);
    }

    @Test
    void sendsAJsonBodyEvenWithGet() throws Exception {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("q", "x");
        HttpRequest request = new HttpClient().request(base + "/echo", "GET");

        String[] lines = text(request.connect(new JsonHttpContent(query, new JsonSerializer()))).split("\n", 4);

        assertEquals("GET", lines[0]);
        // No space before charset here, unlike the form's Content-Type.
        assertEquals("application/json;charset=UTF-8", lines[2]);
        // Spaces are dropped so the check does not depend on how the serializer spaces its output.
        assertEquals("{\"q\":\"x\"}", lines[3].replace(" ", ""));
    }

    @Test
    void errorStatusGivesItsBodyOnlyAsErrorStream() throws Exception {
        HttpResponse response = new HttpClient().request(base + "/missing", "GET").connect(null);

        assertEquals(404, response.getStatus());
        // For an error status getInputStream throws HttpClientException, and the body can only be
        // read from getErrorStream.
        assertThrows(HttpClientException.class, response::getInputStream);
        assertEquals("no such thing", new String(IOUtils.streamToBytes(response.getErrorStream()), StandardCharsets.UTF_8));
    }

    @Test
    void refusedConnectionThrowsHttpClientException() throws Exception {
        int port;
        // The socket is closed at once, so nothing listens on that port and connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpRequest request = new HttpClient().request("http://127.0.0.1:" + port + "/", "GET");
        // Bounds the wait in case the connection attempt is not refused at once.
        request.setConnectTimeout(2000);

        assertThrows(HttpClientException.class, () -> request.connect(null));
    }
}
