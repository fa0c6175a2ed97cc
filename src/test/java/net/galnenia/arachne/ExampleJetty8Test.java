package net.galnenia.arachne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example web application on Jetty 8, served as Jetty8Start serves it (a web application at
 * "/" whose resource base is the example), on a free loopback port, and called over HTTP.
 */
class ExampleJetty8Test {

    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String JSON = "application/json";
    private static final String XML = "application/xml";

    private static Server server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setResourceBase(ExampleHttp.WEB_ROOT);
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void pageMethodResults() throws Exception {
        ExampleHttp http = new ExampleHttp(port);

        HttpResponse<String> text = http.get("/demo/Hello!text.do?name=Ann");
        assertEquals("hi Ann", text.body());
        assertTrue(text.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));

        assertEquals("{\"sum\":3}", http.get("/demo/Hello!sum.do?a=1&b=2").body());
        assertEquals("{\"to\":\"Ann\",\"text\":\"hello Ann\"}", http.get("/demo/Hello!json.do?name=Ann").body());
        assertTrue(http.get("/demo/Hello!xml.do?name=Ann").body().contains("<to>Ann</to><text>hello Ann</text>"));

        // forwards: by the name "ok" to hello.ptl, and by path to hello.html, both through proteus
        assertTrue(http.get("/demo/Hello.do?name=Ann").body().contains("<h1>Hello Ann</h1>"));
        assertTrue(http.get("/demo/Hello!page.do?name=Ann").body().contains("<h1>Page for Ann</h1>"));
        // pages whose script calls the stubs of their page methods: a comet service and an upload
        assertTrue(http.get("/demo/Feed.do").body().contains("Cyan.Arachne.comet(\"/demo/Feed!ticks.comet\",arguments);"));
        assertTrue(http.get("/demo/Files.do").body().contains("upload.fileMaxSize=4096;"));

        HttpResponse<String> redirect = http.get("/demo/Hello!go.do?name=Ann");
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").orElse("").endsWith("/demo/Hello!text.do?name=Ann"));

        assertTrue(http.get("/demo/Hello!js.do?name=Ann").body().contains("alert(\"hello Ann\")"));
    }

    @Test
    void formsBindingAndValidation() throws Exception {
        ExampleHttp http = new ExampleHttp(port);
        String bound = "{\"name\":\"Ann\",\"age\":30,\"tags\":[\"a\",\"b\"]}";
        assertTrue(http.get("/demo/Person.do").body().contains("Cyan.Arachne.doPost(\"/demo/Person!save.do\",arguments,3);"));
        assertEquals(bound, http.get("/demo/Person!show.do?name=Ann&age=30&tags=a&tags=b").body());
        assertEquals(bound, http.post("/demo/Person!show.do", FORM, "name=Ann&age=30&tags=a&tags=b").body());
        assertEquals(bound, http.post("/demo/Person!show.do", JSON, "{\"name\":\"Ann\",\"age\":30,\"tags\":[\"a\",\"b\"]}").body());
        assertEquals("{\"name\":\"Ann\",\"age\":30,\"tags\":null}",
                http.post("/demo/Person!show.do", XML, "<person><name>Ann</name><age>30</age></person>").body());

        // a request body bound to a parameter
        assertEquals("{\"to\":\"Bo!\",\"text\":\"hello Bo!\"}", http.post("/demo/Person!reply.do", JSON, "{\"to\":\"Bo\"}").body());
        assertEquals("{\"to\":\"Bo!\",\"text\":\"hello Bo!\"}",
                http.post("/demo/Person!reply.do", XML, "<greeting><to>Bo</to></greeting>").body());

        // the validation annotations: an empty required field or parameter gives a page error
        assertEquals("\"saved Ann (30)\"", http.post("/demo/Person!save.do", FORM, "name=Ann&age=30").body());
        assertEquals("{\"component\":\"name\",\"message\":\"name is required.\",\"log\":null}",
                http.post("/demo/Person!save.do", FORM, "age=30").body());
        assertTrue(http.post("/demo/Person!save.do", FORM, "name=" + "x".repeat(21)).body().startsWith("{\"component\":\"name\","));
        assertEquals("\"hello Cy\"", http.get("/demo/Person!greet.do?who=Cy").body());
        assertTrue(http.get("/demo/Person!greet.do").body().startsWith("{\"component\":\"who\",\"message\":"));
    }

    @Test
    void sessionsAndStoredProperties() throws Exception {
        ExampleHttp browser = new ExampleHttp(port);
        HttpResponse<String> first = browser.get("/demo/Visit.do?user=Ann&color=red");
        assertEquals("{\"count\":1,\"user\":\"Ann\",\"color\":\"red\"}", first.body());
        assertTrue(first.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("arachne_sessionid=")));
        assertEquals("{\"count\":2,\"user\":\"Ann\",\"color\":\"red\"}", browser.get("/demo/Visit.do").body());

        // another browser has a session of its own
        assertEquals("{\"count\":1,\"user\":null,\"color\":null}", new ExampleHttp(port).get("/demo/Visit.do").body());
    }

    @Test
    void componentServices() throws Exception {
        ExampleHttp http = new ExampleHttp(port);
        String children = http.post("/demo/Catalog!tree!loadChildren.do", FORM, "id=/a").body();
        assertTrue(children.startsWith("[{\"id\":\"/a/1\",\"text\":\"/a/1\""), children);
        assertTrue(children.contains("{\"id\":\"/a/2\""), children);
        String items = http.get("/demo/Catalog!colors!loadItems.do").body();
        assertTrue(items.matches("\\[\\{\"id\":\"red\".*\\{\"id\":\"green\".*\\{\"id\":\"blue\".*\\]"), items);

        String page = http.get("/demo/Catalog.do").body();
        assertTrue(page.contains("window.tree=new Cyan.Tree(\"tree\""), page);
        assertTrue(page.contains("window.colors=new Cyan.List(\"colors\""), page);
    }

    @Test
    void forwardAndScriptServlets() throws Exception {
        ExampleHttp http = new ExampleHttp(port);
        assertTrue(http.get("/welcome.html?who=Ann").body().contains("<h1>Welcome Ann</h1>"));
        assertEquals("{\"sum\":5.0,\"by\":\"nashorn\"}", http.post("/api/sum.js", JSON, "{\"a\":2,\"b\":3}").body());
    }

    @Test
    void webServiceIsMapped() throws Exception {
        assertTrue(new ExampleHttp(port).get("/services/shop?wsdl").body().contains("name=\"total\""));
    }
}
