/*
 * Starts an embedded Jetty server that serves a web application from the current directory at
 * context path /. Arguments, matched case-insensitively, add an SSL connector ("ssl") and set
 * ports ("httpport=", "httpsport="). Ports default to 80 and 443, and unparsable values keep the
 * defaults. main then blocks in join until the server stops.
 */
package net.galnenia.arachne.exts;

import net.galnenia.commons.util.io.WebUtils;

import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public class Jetty8Start {
	public static void main(String[] args) throws Exception {
		// Raises the form body limit to 9000000 bytes for every request this server handles.
		System.setProperty("org.eclipse.jetty.server.Request.maxFormContentSize", "9000000");

		boolean ssl = false;
		int httpPort = 80;
		int httpsPort = 443;

		if (args != null) {
			for (String arg : args) {
				arg = arg.toLowerCase();
				if ("ssl".equals(arg)) {
					ssl = true;
				} else if (arg.startsWith("httpport=")) {
					try {
						httpPort = Integer.parseInt(arg.substring("httpport=".length()));
					} catch (NumberFormatException e) {
					}
				} else if (arg.startsWith("httpsport=")) {
					try {
						httpsPort = Integer.parseInt(arg.substring("httpsport=".length()));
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
			final SslSocketConnector sslConnector = new SslSocketConnector();
			sslConnector.setPort(httpsPort);
			sslConnector.setKeystore("key.jks");
			// Passwords are read from system properties, with a built-in fallback when a property
			// is unset.
			sslConnector.setKeyPassword(System.getProperty("org.eclipse.jetty.ssl.keypassword", "123"));
			sslConnector.setPassword(System.getProperty("org.eclipse.jetty.ssl.password", "123"));
			// Client certificates are requested but not required; those sent are checked against
			// root.jks in the working directory.
			sslConnector.setWantClientAuth(true);
			sslConnector.setTruststore("root.jks");
			sslConnector.setTrustPassword(System.getProperty("org.eclipse.jetty.ssl.trustpassword", "123"));
			server.addConnector(sslConnector);
		}

		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase("");

		HashSessionManager sm = new HashSessionManager();
		sm.setSessionCookie("JSESSIONID_123456");
		
		context.setSessionHandler(new SessionHandler(sm));

		server.setHandler(context);
		
		// Registers Jetty's EofException so WebUtils.isSocketException treats it as a disconnect,
		// and the servlets skip logging it.
		WebUtils.addSocektException(EofException.class);
		
		server.start();
		server.join();

	}
}
