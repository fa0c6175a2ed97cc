/*
 * Starts the example web application once in an embedded Jetty server for the whole class and
 * drives it over real HTTP. Each test checks one group of its extensions: uploads with progress
 * and a size limit, downloads, URL mapping and rewrite rules, the static-file servlets and
 * filters, a proxy filter, the traditional-Chinese filter, table export, RSS and an encrypted form
 * field. start() fixes the modification times of files whose dates the caching test reads back
 * from headers. It also records whether the encryption key file already existed, so stop() deletes
 * it only when this run created it. Most requests go through ExampleHttp; rawGet is used where a
 * test needs a header the JDK client will not send.
 */
package net.galnenia.arachne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The example's file, URL, filter and export jobs on Jetty 8, called over HTTP.
 */
class ExampleExtsTest {

    /** The key pair of PageEncrypt, kept by the web application once made. */
    private static final File KEYS = new File(ExampleHttp.WEB_ROOT, "WEB-INF/encrypt");

    private static Server server;
    private static int port;
    /**
     * True when KEYS was present before the server started; stop() then leaves the key pair in
     * place.
     */
    private static boolean keysKept;

    @BeforeAll
    static void start() throws Exception {
        // Checked before any request, because the application writes the key pair to KEYS once it
        // makes one.
        keysKept = KEYS.exists();
        // a style and a file older than WEB-INF/timestamp, which then dates them
        File timestamp = new File(ExampleHttp.WEB_ROOT, "WEB-INF/timestamp");
        // A whole-second instant, so timestamp + 1000 in the caching test divides evenly into
        // seconds.
        timestamp.setLastModified(ZonedDateTime.parse("2024-01-01T00:00:00Z").toInstant().toEpochMilli());
        // Both files are made older than WEB-INF/timestamp, the style by 3600_000 ms (one hour).
        // If Last-Modified came from a file's own time, it would not equal timestamp plus one
        // second.
        new File(ExampleHttp.WEB_ROOT, "css/demo.css").setLastModified(timestamp.lastModified() - 3600_000);
        new File(ExampleHttp.WEB_ROOT, "files/readme.txt").setLastModified(ZonedDateTime.parse("2020-01-01T00:00:00Z").toInstant().toEpochMilli());
        // Started once for all tests; the context callback adds nothing.
        server = ExampleHttp.startJetty8(context -> {
        });
        port = ExampleHttp.port(server);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is stopped before KEYS is deleted, so the application no longer holds the key
        // file.
        server.stop();
        if (!keysKept)
            KEYS.delete();
    }

    /**
     * Builds a two-part multipart/form-data body: a "note" field, then a "file" part named
     * fileName. Each part opens with "--boundary", lines end in CRLF, and the body closes with
     * "--boundary--".
     */
    private static HttpRequest.BodyPublisher multipart(String boundary, String note, String fileName, String content) {
        return HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n" + note
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n");
    }

    @Test
    void uploadWithProgressAndLimitThenDownload() throws Exception {
        ExampleHttp http = new ExampleHttp(port);
        String type = "multipart/form-data; boundary=XyZ";
        // $progressId$=p1 in the query asks the server to track this upload under the id p1, which
        // getProgressInfo then looks up.
        HttpResponse<String> up = http.send(http.request("/demo/Files!upload.do?$progressId$=p1").header("Content-Type", type)
                .POST(multipart("XyZ", "first", "a.txt", "x".repeat(1000))));
        // the whole body was read by the time the page method ran
        assertEquals("{\"name\":\"a.txt\",\"size\":1000,\"note\":\"first\",\"percentage\":1.0}", up.body());
        // once the upload ended, the progress service answers its end mark once
        assertEquals("\"FINISH\"", http.get("/demo/Files!!getProgressInfo.do?progressId=p1").body());
        // The same query a second time gets null, because the end mark is answered only once.
        assertEquals("null", http.get("/demo/Files!!getProgressInfo.do?progressId=p1").body());

        // without $progressId$ no progress is kept; without a file there is no name and size
        assertEquals("{\"name\":\"c.txt\",\"size\":3,\"note\":\"plain\"}", http.send(http.request("/demo/Files!upload.do")
                .header("Content-Type", type).POST(multipart("XyZ", "plain", "c.txt", "abc"))).body());
        // A url-encoded form has no file part, so the JSON carries only the note.
        assertEquals("{\"note\":\"none\"}", http.post("/demo/Files!upload.do", "application/x-www-form-urlencoded", "note=none").body());

        // @SizeLimit(4096) holds for the whole body; the page error says so in words
        String tooBig = http.send(http.request("/demo/Files!upload.do").header("Content-Type", type)
                .POST(multipart("XyZ", "second", "b.txt", "x".repeat(5000)))).body();
        // The body is 5171 bytes: 160 bytes of headers and the note part, 5000 "x", then 11
        // closing bytes. 5171 / 1024 ≈ 5.05K, over the limit of 4096 / 1024 = 4K, so the page
        // error comes back instead of the upload result.
        assertEquals("{\"component\":null,\"message\":\"The upload is 5.05K, more than the limit of 4K.\",\"log\":null}", tooBig);

        // download answers with a generated text file named after the parameter, sent as an
        // attachment.
        HttpResponse<String> down = http.get("/demo/Files!download.do?name=ann");
        assertEquals("hello ann", down.body());
        assertEquals("text/plain", down.headers().firstValue("Content-Type").orElse(null));
        assertTrue(down.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment; filename=\"ann.txt\""));
    }

    @Test
    void urlPatternsRewriteRulesAndTransform() throws Exception {
        ExampleHttp http = new ExampleHttp(port);
        // @Service(url=...) of demo.Item, mapped by DefaultUrlMapper
        assertEquals("\"item 7\"", http.get("/items/7").body());
        assertEquals("3", http.get("/item/count").body());
        // A mapped service method reached by its plain .do URI is refused; it may be called only
        // through its rewritten URL.
        assertTrue(http.get("/demo/Item!show.do?id=7").body().contains("may not access method with unrewrited uri"));

        // the rules of WEB-INF/rewrite.xml
        assertEquals("hi Ann", http.get("/hi/Ann").body());
        // The rewrite rule for /old/ answers with a 302 to /hi/ instead of serving the page; the
        // client does not follow it.
        HttpResponse<String> redirect = http.get("/old/Ann");
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").orElse("").endsWith("/hi/Ann"));
        // /mirror/ is rewritten to the same page as /hi/, and the result is served directly.
        assertEquals("hi Bo", http.get("/mirror/Bo").body());

        // UrlTransformFilter on /m/*: served without the prefix, URLs in styles get it
        assertEquals("hi Cy", http.get("/m/demo/Hello!text.do?name=Cy").body());
        // The filter strips /m from the request but adds it to url(...) references in the served
        // CSS.
        assertTrue(http.get("/m/css/demo.css").body().contains("url(/m/img/back.png)"));

        // a tag's redirect attribute goes to the URL that redirect() sends
        Path page = Path.of(ExampleHttp.WEB_ROOT, "redirect-tag.html");
        // The page is written into the live web root so the running server serves it; the finally
        // block removes it even when the assertion fails.
        Files.writeString(page, "<a redirect=\"/demo/Hello.do\">go</a>");
        try {
            String html = http.get("/m/redirect-tag.html").body();
            // Under /m the redirect URL gets the prefix too; &#39; is the HTML-escaped single
            // quote around the argument.
            assertTrue(html.contains("onclick=\"Cyan.Arachne.redirect(&#39;/m/demo/Hello.do&#39;)\""), html);
        } finally {
            Files.delete(page);
        }
    }

    /**
     * Decompresses a gzip response body and reads it as UTF-8 text.
     */
    private static String gunzip(byte[] data) throws Exception {
        return new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void staticFilesWithCharsetGzipAndCaching() throws Exception {
        ExampleHttp http = new ExampleHttp(port);
        String css = Files.readString(Path.of(ExampleHttp.WEB_ROOT, "css/demo.css"));
        long timestamp = new File(ExampleHttp.WEB_ROOT, "WEB-INF/timestamp").lastModified();

        // CharsetServlet: styles as UTF-8, gzipped on request, dated by WEB-INF/timestamp (plus a second)
        HttpResponse<String> plain = http.get("/css/demo.css");
        assertEquals(css, plain.body());
        assertEquals("text/css;charset=UTF-8", plain.headers().firstValue("Content-Type").orElse(null));
        // Read as bytes, because the body is gzip data and not text.
        HttpResponse<byte[]> gzip = http.send(http.request("/css/demo.css").header("Accept-Encoding", "gzip"), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("gzip", gzip.headers().firstValue("Content-Encoding").orElse(null));
        assertEquals(css, gunzip(gzip.body()));
        String lastModified = plain.headers().firstValue("Last-Modified").orElseThrow();
        // The header is expected to be WEB-INF/timestamp plus one second, in whole seconds:
        // (timestamp + 1000) / 1000.
        assertEquals((timestamp + 1000) / 1000, ZonedDateTime.parse(lastModified, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond());
        // Sending back the exact Last-Modified date must get 304 Not Modified with no body.
        assertEquals(304, http.send(http.request("/css/demo.css").header("If-Modified-Since", lastModified)).statusCode());

        // ResourceFilter on /js/*
        HttpResponse<byte[]> js = http.send(http.request("/js/demo.js").header("Accept-Encoding", "gzip"), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(Files.readString(Path.of(ExampleHttp.WEB_ROOT, "js/demo.js")), gunzip(js.body()));
        // Scripts under /js/ are cached for 1200 seconds, while /files/ below uses 600.
        assertEquals("private, max-age=1200", js.headers().firstValue("Cache-Control").orElse(null));
        assertEquals(404, http.get("/js/none.js").statusCode());

        // CacheControlServlet on /files/*, dated by WEB-INF/timestamp too
        HttpResponse<String> file = http.get("/files/readme.txt");
        assertEquals(Files.readString(Path.of(ExampleHttp.WEB_ROOT, "files/readme.txt")), file.body());
        assertEquals("private, max-age=600", file.headers().firstValue("Cache-Control").orElse(null));
        // The text file is dated by WEB-INF/timestamp, not by its own older time, so its header
        // equals the style's.
        assertEquals(lastModified, file.headers().firstValue("Last-Modified").orElse(null));
        assertEquals(304, http.send(http.request("/files/readme.txt").header("If-Modified-Since", lastModified)).statusCode());
        // One day before Last-Modified, so the file counts as changed since then and is sent in
        // full with 200.
        String dayBefore = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.parse(lastModified, DateTimeFormatter.RFC_1123_DATE_TIME).minusDays(1));
        assertEquals(200, http.send(http.request("/files/readme.txt").header("If-Modified-Since", dayBefore)).statusCode());
        assertEquals(404, http.get("/files/none.txt").statusCode());
    }

    @Test
    void proxyFilterPassesTheRequestOn() throws Exception {
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            // The upstream echoes the path with query, and whether a proxy-service header reached
            // it.
            byte[] body = ("upstream " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().containsKey("proxy-service"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        String service = "proxy-service: http://127.0.0.1:" + upstream.getAddress().getPort() + "\r\n";
        try {
            // the JDK client drops proxy-* headers
            String response = ExampleHttp.rawGet(port, "/any/where?x=1", service);
            assertTrue(response.startsWith("HTTP/1.1 200"), response);
            // "false" shows the proxy filter took the proxy-service header off before forwarding,
            // while path and query arrived unchanged.
            assertTrue(response.endsWith("\r\n\r\nupstream /any/where?x=1 false"), response);
            // Without the header the request is not proxied and the path does not exist in the
            // application.
            assertEquals(404, new ExampleHttp(port).get("/any/where?x=1").statusCode());
            // a host that web.xml does not list is refused, and nothing is fetched from it
            String other = ExampleHttp.rawGet(port, "/any/where?x=1", service.replace("127.0.0.1", "127.0.0.2"));
            // The same port on a host missing from web.xml is answered 403 by the filter itself.
            assertTrue(other.startsWith("HTTP/1.1 403"), other);
        } finally {
            upstream.stop(0);
        }
        // a backend that refuses the connection
        String refused = ExampleHttp.rawGet(port, "/any/where?x=1", service);
        // The upstream is stopped by now, so the forwarded connection fails and the filter answers
        // 500.
        assertTrue(refused.startsWith("HTTP/1.1 500"), refused);
    }

    @Test
    void gb5FilterAnswersInTraditionalChinese() throws Exception {
        // the Host header names the big5 domain; the JDK client does not let it be set
        String path = "/demo/Hello!text.do?name=" + URLEncoder.encode("简体中文", StandardCharsets.UTF_8);
        // With the big5 host the simplified characters of the name come back in their traditional
        // forms.
        String response = ExampleHttp.rawGet(port, path, "Host: big5.localhost\r\n");
        assertTrue(response.startsWith("HTTP/1.1 200"), response);
        assertTrue(response.endsWith("\r\n\r\nhi 簡體中文"), response);
        // The same path on the default host is answered unchanged.
        assertEquals("hi 简体中文", new ExampleHttp(port).get(path).body());
    }

    @Test
    void tableExportToExcel() throws Exception {
        ExampleHttp http = new ExampleHttp(port);
        String table = "{\"title\":\"Sales\",\"trs\":[{\"head\":true,\"tds\":[{\"value\":\"Item\"},{\"value\":\"Count\"}]},"
                + "{\"tds\":[{\"value\":\"pen\"},{\"value\":\"3\"}]}]}";
        // WorkbookFactory reads either format, so one check covers both the old binary and the
        // OOXML export.
        for (String type : new String[] { "xls", "xlsx" }) {
            HttpResponse<byte[]> response = http.send(http.request("/demo/Hello!!exportTable.do").header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("type=" + type + "&table=" + URLEncoder.encode(table, StandardCharsets.UTF_8))),
                    HttpResponse.BodyHandlers.ofByteArray());
            // The attachment name is the table's title plus the requested type.
            assertTrue(response.headers().firstValue("Content-Disposition").orElse("").contains("filename=\"Sales." + type + "\""));
            try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.body()))) {
                Sheet sheet = workbook.getSheet("Sales");
                assertEquals("Count", sheet.getRow(0).getCell(1).getStringCellValue());
                assertEquals("pen", sheet.getRow(1).getCell(0).getStringCellValue());
            }
        }
    }

    @Test
    void tableWithASlashInItsTitleExportsToExcel() throws Exception {
        ExampleHttp http = new ExampleHttp(port);
        // Excel sheet names may not contain a slash, so the sheet is read below by index rather
        // than by the title.
        String table = "{\"title\":\"Sales 2024/25\",\"trs\":[{\"tds\":[{\"value\":\"pen\"}]}]}";
        HttpResponse<byte[]> response = http.send(http.request("/demo/Hello!!exportTable.do").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("type=xls&table=" + URLEncoder.encode(table, StandardCharsets.UTF_8))),
                HttpResponse.BodyHandlers.ofByteArray());
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.body()))) {
            assertEquals("pen", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    void rssFeed() throws Exception {
        HttpResponse<String> rss = new ExampleHttp(port).get("/demo/Feed!news.do");
        assertTrue(rss.headers().firstValue("Content-Type").orElse("").contains("xml"));
        assertTrue(rss.body().contains("<rss version=\"2.0\"><channel><title>Demo news</title>"), rss.body());
        assertTrue(rss.body().contains("<item><title>Arachne serves RSS</title>"), rss.body());
    }

    @Test
    void encryptedFormField() throws Exception {
        ExampleHttp http = new ExampleHttp(port);
        // the page's part: the public key is the modulus from the server and the exponent 65537
        String modulus = http.get("/demo/Account!!getEncryptModulus.do").body().replace("\"", "");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, Base64.getDecoder().decode(modulus)), BigInteger.valueOf(65537))));
        String password = Base64.getEncoder().encodeToString(rsa.doFinal("secret".getBytes(StandardCharsets.UTF_8)));
        // Base64 output can hold +, / and =, which must be URL-encoded in a form body.
        String form = "user=ann&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);

        HttpRequest.Builder login = http.request("/demo/Account!login.do").header("Content-Type", "application/x-www-form-urlencoded")
                .header("encrypteds", "password").POST(HttpRequest.BodyPublishers.ofString(form));
        // Each variant uses copy(), so the encrypt-modulus header of one does not carry into the
        // next builder.
        assertEquals("\"welcome ann\"", http.send(login.copy().header("encrypt-modulus", modulus)).body());
        // a key the server does not hold, and a field sent without encryption
        assertTrue(http.send(login.copy().header("encrypt-modulus", "other")).body().contains("The encrypted fields could not be read;"));
        // Without the encrypteds and encrypt-modulus headers the Base64 ciphertext is taken as the
        // password itself, and the login fails.
        assertEquals("\"wrong password\"", http.post("/demo/Account!login.do", "application/x-www-form-urlencoded", form).body());
    }
}
