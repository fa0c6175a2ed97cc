/*
 * Starts a Jetty server on a loopback port chosen by the operating system, with RestFileServlet
 * mapped under /files. Before the server starts, a restfile.xml built from the given user names is
 * written into the web root's WEB-INF. Each user gets the folder dir/NAME and the password NAMEpw.
 * getRoot returns the URL the clients use, and stop shuts the server down.
 */
package net.galnenia.commons.file.rest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Test helper: RestFileServlet at /files in Jetty 8 on loopback, with a WEB-INF/restfile.xml of
 * users whose password is their name followed by "pw" and whose root is dir/NAME.
 */
public class RestFileServer {
    private Server server;
    private String root;

    public RestFileServer(File dir, String... users) throws Exception {
        File webRoot = new File(dir, "web");
        new File(webRoot, "WEB-INF").mkdirs();
        StringBuilder xml = new StringBuilder("<restfile>");
        for (String user : users) {
            File userRoot = new File(dir, user);
            userRoot.mkdirs();
            xml.append("<user><userName>").append(user).append("</userName><password>").append(user)
                    .append("pw</password><root>").append(userRoot.getPath()).append("/</root></user>");
        }
        xml.append("</restfile>");
        Files.write(new File(webRoot, "WEB-INF/restfile.xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));

        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the operating system pick the port; the real port is read back only after
        // start, which is why root is built last.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.setResourceBase(webRoot.getPath());
        // The servlet handles every path below /files.
        context.addServlet(new ServletHolder(new RestFileServlet()), "/files/*");
        server.setHandler(context);
        server.start();
        root = "http://127.0.0.1:" + connector.getLocalPort() + "/files";
    }

    /** The servlet's URL, without trailing slash. */
    public String getRoot() {
        return root;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
