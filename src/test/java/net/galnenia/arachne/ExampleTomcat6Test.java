package net.galnenia.arachne;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InaccessibleObjectException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Embedded;
import org.junit.jupiter.api.Test;

/**
 * The example on embedded Tomcat 6 (its catalina comes first on the test class path) with its NIO
 * connector: demo.Feed!ticks is held open by Tomcat6CometServlet through Tomcat 6's comet events.
 * Tomcat 7 has no such events (org.apache.catalina.CometProcessor), so this servlet serves Tomcat 6
 * only.
 */
class ExampleTomcat6Test {

    @Test
    void tomcat6CometEventsPush() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String base = Files.createTempDirectory("tomcat6").toString();
        Embedded embedded = new Embedded();
        embedded.setCatalinaBase(base);
        Engine engine = embedded.createEngine();
        engine.setDefaultHost("localhost");
        Host host = embedded.createHost("localhost", base);
        engine.addChild(host);
        Context context = embedded.createContext("", ExampleHttp.WEB_ROOT);
        host.addChild(context);
        embedded.addEngine(engine);
        Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        connector.setPort(port);
        connector.setProperty("address", "127.0.0.1");
        embedded.addConnector(connector);
        embedded.start();
        try {
            ExampleHttp http = new ExampleHttp(port);
            assertEquals("hi Ann", http.get("/demo/Hello!text.do?name=Ann").body());
            assertEquals("\"tick 1\"\n\"tick 2\"\n\"tick 3\"\n",
                    http.send(http.request("/demo/Feed!ticks.t6comet?n=3").header("Accept", "application/json")).body());
        } finally {
            try {
                embedded.stop();
            } catch (InaccessibleObjectException ex) {
                // Tomcat 6 clears the JDK's resource bundle cache on stop, which Java 17 keeps closed;
                // the connector is stopped by then
            }
        }
    }
}
