package net.galnenia.arachne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * The example web application on Jetty 6, served as JettyStart serves it, on a free loopback port.
 */
class ExampleJetty6Test {

    @Test
    void exampleAnswersOnJetty6() throws Exception {
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setResourceBase(ExampleHttp.WEB_ROOT);
        server.addHandler(context);
        server.start();
        try {
            ExampleHttp http = new ExampleHttp(connector.getLocalPort());
            assertEquals("hi Ann", http.get("/demo/Hello!text.do?name=Ann").body());
            assertTrue(http.get("/demo/Hello.do?name=Ann").body().contains("<h1>Hello Ann</h1>"));
            assertEquals("{\"count\":1,\"user\":\"Ann\",\"color\":null}", http.get("/demo/Visit.do?user=Ann").body());
            assertEquals("{\"count\":2,\"user\":\"Ann\",\"color\":null}", http.get("/demo/Visit.do").body());
            assertTrue(http.get("/welcome.html?who=Ann").body().contains("<h1>Welcome Ann</h1>"));
            assertEquals("{\"sum\":5.0,\"by\":\"nashorn\"}",
                    http.post("/api/sum.js", "application/json", "{\"a\":2,\"b\":3}").body());
            // comet held open by Jetty 6 continuations (JettyCometServlet)
            assertEquals("\"tick 1\"\n\"tick 2\"\n\"tick 3\"\n",
                    http.send(http.request("/demo/Feed!ticks.j6comet?n=3").header("Accept", "application/json")).body());
        } finally {
            server.stop();
        }
    }
}
