/*
 * Starts an embedded Jetty server that serves one web application at the root context path.
 * Command-line switches, matched without regard to case, choose the HTTP port and whether a second
 * SSL connector is added. The HTTP connector is always present, and the server is assembled fully
 * before start(). The main thread then blocks in join() until the server stops.
 */
package net.galnenia.arachne.exts;

import net.galnenia.commons.util.io.WebUtils;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.EofException;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.webapp.WebAppContext;

public class JettyStart {
	private JettyStart() {

	}

	// arguments: [ssl] [httpport=<port>] [httpsport=<port>]
	public static void main(String[] args) throws Exception {

		// Caps form bodies at 9000000 bytes; it is set before any Jetty object is created.
		System.setProperty("org.mortbay.jetty.Request.maxFormContentSize", "9000000");

		boolean ssl = false;
		int httpPort = 80;
		int httpsPort = 443;

		if (args != null) {
			for (String arg : args) {
				// Lower-casing lets "SSL" or "HttpPort=8080" match the literals below.
				arg = arg.toLowerCase();
				if ("ssl".equals(arg)) {
					ssl = true;
				} else if (arg.startsWith("httpport=")) {
					try {
						// "httpport=" is 9 characters, so "httpport=8080" yields 8080; a value
						// that is not a number leaves the default of 80.
						httpPort = Integer.parseInt(arg.substring(9));
					} catch (NumberFormatException e) {
					}
				} else if (arg.startsWith("httpsport=")) {
					try {
						// "httpsport=" is 10 characters; a value that is not a number keeps 443.
						httpsPort = Integer.parseInt(arg.substring(10));
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		Server server = new Server();

		Connector connector = new SelectChannelConnector();
		connector.setPort(httpPort);
		server.addConnector(connector);

		if (ssl) {
			SslSocketConnector securedConnector = new SslSocketConnector();
			securedConnector.setPort(httpsPort);
			// The keystore and truststore names are relative, so they resolve against the working
			// directory; each password can be overridden by a system property.
			securedConnector.setKeystore("key.jks");
			securedConnector.setKeyPassword(System.getProperty("jetty.ssl.keypassword", "KEY_PASSWORD"));
			securedConnector.setPassword(System.getProperty("jetty.ssl.password", "KEYSTORE_PASSWORD"));
			// Asks for a client certificate but does not require one.
			securedConnector.setWantClientAuth(true);
			securedConnector.setTruststore("root.jks");
			securedConnector.setTrustPassword(System.getProperty("jetty.ssl.trustpassword", "TRUSTSTORE_PASSWORD"));

			server.addConnector(securedConnector);
		}

		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase("");

		server.addHandler(context);

		WebUtils.addSocektException(EofException.class);

		server.start();

		// Keeps main alive until the server stops.
		server.join();
	}
}
