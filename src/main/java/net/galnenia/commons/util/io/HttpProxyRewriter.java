/*
 * Forwards a servlet request to one fixed target URL and writes the target's answer into the
 * servlet response. rewrite runs the steps in order: it opens a connection, sets the method and
 * request headers, and sends the body for POST, PUT and PATCH. It then copies the status, headers
 * and body back. Origin and Referer are rewritten from the incoming origin to the target, and
 * Location the other way, using the host and server fields fixed in the constructor.
 */
package net.galnenia.commons.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;

public class HttpProxyRewriter {
	/**
	 * Every call opens this exact URL; the incoming path and query are not appended.
	 */
	protected URL redirectUrl;
	private SSLSocketFactory sslSocketFactory;
	/**
	 * False by default, so a 3xx answer reaches the client with its Location rewritten.
	 */
	private boolean followRedirects;
	/**
	 * Target host plus the port when the URL names one (getPort is -1 otherwise), e.g. a.b:8443.
	 */
	private String host;
	private String server;

	public HttpProxyRewriter(String redirectUrl) throws IOException {
		this(redirectUrl, null);
	}

	private String getServer(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getHeader("Host");
	}

	public HttpProxyRewriter(String redirectUrl, SSLSocketFactory sslSocketFactory) throws IOException {
		this.redirectUrl = new URL(redirectUrl);
		this.sslSocketFactory = sslSocketFactory;
		this.host = this.redirectUrl.getHost();
		int port = this.redirectUrl.getPort();
		if (port > 0) {
			host += ":" + port;
		}
		int index = redirectUrl.indexOf("://");
		if (index > 0) {
			index = redirectUrl.indexOf('/', index + 3);
		}
		if (index > 0) {
			this.server = redirectUrl.substring(0, index);
		} else {
			this.server = redirectUrl;
		}
	}

	/**
	 * Built once and cached; null managers select the platform default key and trust managers.
	 */
	public SSLSocketFactory getSslSocketFactory() {
		if (sslSocketFactory == null) {
			try {
				SSLContext context = SSLContext.getInstance("SSL");
				// default trust managers validate the server certificate chain
				context.init(null, null, new SecureRandom());
				sslSocketFactory = context.getSocketFactory();
			} catch (Exception ex) {
				ExceptionUtils.wrapException(ex);
			}
		}
		return sslSocketFactory;
	}

	public boolean isFollowRedirects() {
		return followRedirects;
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	protected URLConnection createConnection() throws IOException {
		URLConnection connection = redirectUrl.openConnection();

		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
		if (connection instanceof HttpsURLConnection) {
			SSLSocketFactory sslSocketFactory = getSslSocketFactory();
			if (sslSocketFactory != null) {
				((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
			}
		}
		return connection;
	}

	/**
	 * The cast needs an http or https target. rewrite sends a body only when output is enabled
	 * here.
	 */
	protected void initConnection(HttpServletRequest request, URLConnection connection) throws IOException {
		String method = request.getMethod();
		((HttpURLConnection) connection).setRequestMethod(method);
		connection.setDoInput(true);
		// POST, PUT and PATCH get a request body.
		if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
			connection.setDoOutput(true);
		}
	}

	protected void copyInputHeaders(HttpServletRequest request, URLConnection connection) throws IOException {
		for (Enumeration<String> headerNameEnum = request.getHeaderNames(); headerNameEnum.hasMoreElements();) {
			String headerName = headerNameEnum.nextElement();
			copyInputHeader(headerName, request, connection);
		}

		String xForwardFor = request.getHeader("X-Forwarded-For");
		if (StringUtils.isEmpty(xForwardFor)) {
			xForwardFor = request.getRemoteAddr();
		} else {
			xForwardFor += ("," + request.getRemoteAddr());
		}
		connection.addRequestProperty("X-Forwarded-For", xForwardFor);
	}

	protected void copyInputHeader(String headerName, HttpServletRequest request, URLConnection connection) throws IOException {
		if (!"X-Forwarded-For".equalsIgnoreCase(headerName) && !"Host".equalsIgnoreCase(headerName)) {
			copyInputHeader0(headerName, request, connection);
		}
	}

	protected void copyInputHeader0(String headerName, HttpServletRequest request, URLConnection connection) throws IOException {
		// Values are added, not set, so repeated headers keep every value.
		for (Enumeration<String> headerEnum = request.getHeaders(headerName); headerEnum.hasMoreElements();) {
			String headerValue = headerEnum.nextElement();
			if ("Origin".equals(headerName) || "Referer".equals(headerName)) {
				headerValue = headerValue.replace(getServer(request), server);
				headerValue = headerValue.replace(request.getHeader("Host"), host);
			}
			connection.addRequestProperty(headerName, headerValue);
		}
	}

	protected void copyInputStream(HttpServletRequest request, URLConnection connection, OutputStream out) throws IOException {
		// Url-encoded bodies are rebuilt by WebUtils instead of read from the raw stream. The
		// flush sends every byte before rewrite reads the response code.
		if (Mime.isUrlEncoded(request.getContentType())) {
			byte[] bs = WebUtils.getRequestContentWithUrlEncoded(request);
			IOUtils.bytesToStream(bs, out);
		} else {
			IOUtils.copyStream(request.getInputStream(), out);
		}
		out.flush();
	}

	protected void initOutput(URLConnection connection, InputStream in, HttpServletResponse response) throws IOException {

	}

	protected void setStatus(URLConnection connection, HttpServletResponse response) throws IOException {
		int responseCode = ((HttpURLConnection) connection).getResponseCode();
		// Both branches set the same code; 400 and above is also logged.
		if (responseCode >= 400) {
			String responseMessage = ((HttpURLConnection) connection).getResponseMessage();
			response.setStatus(responseCode);
			SystemConfig.error("request error:" + responseCode + "," + responseMessage);
		} else {
			response.setStatus(responseCode);
		}
	}

	protected void copyOutputHeaders(URLConnection connection, HttpServletResponse response, HttpServletRequest request) throws IOException {
		for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
			copyOutputHeader(entry.getKey(), entry.getValue(), connection, response, request);
		}
	}

	protected void copyOutputHeader(String headerName, List<String> values, URLConnection connection, HttpServletResponse response, HttpServletRequest request) throws IOException {
		// The status line appears under a null key.
		if (headerName == null) {
			return;
		}
		// Exact-case match; the connection's stream is already de-chunked and the container frames
		// the body itself.
		if ("Transfer-Encoding".equals(headerName)) {
			return;
		}
		if ("Content-Length".equals(headerName)) {
			if (!values.isEmpty()) {
				// A non-int first value makes parseInt throw; rewrite's outer catch logs it.
				response.setContentLength(Integer.parseInt(values.get(0)));
			}
		} else {
			copyOutputHeader0(headerName, values, response, request);
		}
	}

	protected void copyOutputHeader0(String headerName, List<String> values, HttpServletResponse response, HttpServletRequest request) {
		for (String value : values) {
			if ("Location".equals(headerName)) {
				value = value.replace(this.server, getServer(request));
				value = value.replace(this.host, request.getHeader("Host"));
				SystemConfig.debug("Location:" + value);
			}
			response.addHeader(headerName, value);
		}
	}

	protected void copyOutputStream(URLConnection connection, InputStream in, HttpServletResponse response) throws IOException {
		// in is null for a 304, and then nothing is written; any Throwable while copying is
		// ignored and the output is still flushed.
		if (in != null) {
			try {
				IOUtils.copyStream(in, response.getOutputStream());
			} catch (Throwable ex) {
			}
			response.getOutputStream().flush();
			response.flushBuffer();
		}
	}

	protected boolean processError(IOException ex, URLConnection connection, HttpServletResponse response) throws IOException {
		String s = "Server returned HTTP response code:";
		// For a message like Server returned HTTP response code: 503 for URL: ..., the code 503 is
		// cut out at the first space and sent; false means the response is done. An unparsable
		// code rethrows ex.
		String message = ex.getMessage().trim();
		if (message.startsWith(s)) {
			message = message.substring(s.length()).trim();
			int i = message.indexOf(" ");
			if (i > 0) {
				message = message.substring(0, i);
			}
			try {
				response.sendError(Integer.parseInt(message), message);
				return false;
			} catch (NumberFormatException nex) {
				throw ex;
			}
		}

		// A readable status returns true, so rewrite goes on with a null body stream; otherwise a
		// 500 is sent and the error logged.
		try {
			((HttpURLConnection) connection).getResponseCode();
			return true;
		} catch (Throwable tex) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			ExceptionUtils.logException(ex);
			return false;
		}

	}

	public void rewrite(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Method and headers must be set before connect; HttpURLConnection rejects them once
		// connected.
		HttpURLConnection connection = (HttpURLConnection) createConnection();
		connection.setInstanceFollowRedirects(followRedirects);
		initConnection(request, connection);
		copyInputHeaders(request, connection);

		OutputStream out = null;
		InputStream in = null;
		try {
			try {
				connection.connect();
				if (connection.getDoOutput()) {
					// Written before getResponseCode, which ends the request output.
					out = connection.getOutputStream();
					copyInputStream(request, connection, out);
				}

				int responseCode = connection.getResponseCode();
				// A 304 has no body.
				if (responseCode != HttpServletResponse.SC_NOT_MODIFIED) {
					in = connection.getInputStream();
				}
			} catch (IOException ex) {
				in = connection.getErrorStream();
				// no error body, as when the server refuses the connection: processError answers
				if (in == null && !processError(ex, connection, response)) {
					return;
				}
			}
			// in may be null here: a 304, or an error with no error stream that processError let
			// through.
			processResult(connection, in, request, response);
		} catch (Exception ex) {
			// Socket exceptions go unlogged; nothing is rethrown.
			if (!WebUtils.isSocketException(ex)) {
				ExceptionUtils.logException(ex);
			}
		} finally {
			IOUtils.close(out, in);
		}
	}

	protected void processResult(HttpURLConnection connection, InputStream in, HttpServletRequest request, HttpServletResponse response) throws IOException {
		initOutput(connection, in, response);
		setStatus(connection, response);
		copyOutputHeaders(connection, response, request);
		copyOutputStream(connection, in, response);
	}
}
