package net.galnenia.commons.ftpclient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host and port of an FTP data connection in the "h1,h2,h3,h4,p1,p2" form that the 227 reply
 * to PASV carries and the PORT command takes; the port is p1 * 256 + p2.
 */
public class FtpHostPort {
	
	/**
	 * find, not matches, is used, so the reply text before the six numbers is skipped.
	 */
	private static final Pattern HOST_PORT = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
	
	private String host;
	private int port;
	
	/**
	 * Reads the first six comma separated numbers of the reply message, with or without the
	 * brackets around them.
	 */
	public FtpHostPort(FtpResponse response) throws FtpClientException {
		Matcher m = HOST_PORT.matcher(response.getMessage());
		
		// Without six numbers the reply is reported as a failed PASV.
		if (!m.find())
			throw new FtpClientException(response, "PASV");
		
		this.host = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
		// For example "19,137" gives 19 * 256 + 137 = 5001.
		this.port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
	}
	
	public FtpHostPort(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	 * The argument of the PORT command, e.g. 127.0.0.1:5001 gives "127,0,0,1,19,137".
	 */
	public String toString() {
		// port >> 8 and port & 0xff undo p1 * 256 + p2.
		return this.host.replace('.', ',') + "," + (this.port >> 8) + "," + (this.port & 0xff);
	}
}
