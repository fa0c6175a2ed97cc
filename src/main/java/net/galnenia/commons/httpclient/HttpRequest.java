package net.galnenia.commons.httpclient;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;

/**
 * One HTTP/1.1 request, sent over its own socket (closed when the reply has been read). The body
 * is buffered first so that Content-Length is known, and it is sent with whatever method was
 * given, GET included: Elasticsearch, for one, takes a search as a GET with a body, which
 * HttpURLConnection would turn into a POST.
 */
public class HttpRequest {
    private final String url;
    private final String method;
    private final Proxy proxy;
    /**
     * A list, not a map, keeps the order and allows a header to repeat.
     */
    private final List<String[]> headers = new ArrayList<>();
    private int connectTimeout;
    private int readTimeout;

    HttpRequest(String url, String method, Proxy proxy) {
        this.url = url;
        this.method = method;
        this.proxy = proxy;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The headers set so far, in order, as name and value pairs.
     */
    public List<String[]> getHeaders() {
        return Collections.unmodifiableList(headers);
    }

    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    /**
     * The first value of the header, the name compared without case; null when it is not set.
     */
    public String getHeader(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    /**
     * Milliseconds; 0 (the default) waits as long as the system does.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Milliseconds allowed between two reads of the reply; 0 (the default) waits forever.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Sends the request with the given body (null for none) and reads the status line and the
     * headers of the reply; the body of the reply is read through the response.
     *
     * @throws HttpClientException when the server cannot be reached or does not answer in HTTP
     */
    public HttpResponse connect(HttpContent content) throws IOException {
        // The body is buffered whole so that Content-Length is known before the head is sent.
        CacheData body = null;
        if (content != null) {
            content.init(this);
            // A Content-Type header set by the caller wins over the content's own type.
            if (getHeader("Content-Type") == null) {
                String contentType = content.getContentType(this);
                if (!StringUtils.isEmpty(contentType)) {
                    addHeader("Content-Type", contentType);
                }
            }
            body = new CacheData();
            try {
                content.write(body);
            } catch (IOException | RuntimeException ex) {
                // The finally clause below does not cover this block, so the buffer is released
                // here before rethrowing.
                body.clear();
                throw ex;
            }
        }
        Socket socket = null;
        try {
            URL u = new URL(url);
            socket = open(u);
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(getHead(u, body).getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                body.writeTo(out);
            }
            out.flush();
            // The socket stays open on success. The response owns it and reads the reply body from
            // it.
            return new HttpResponse(socket, method, url);
        } catch (IOException ex) {
            // HttpClientException passes unchanged. Any other IOException is wrapped with the
            // method and URL.
            IOUtils.close(socket);
            if (ex instanceof HttpClientException) {
                throw ex;
            }
            throw new HttpClientException(method + " " + url + " failed: " + ex, ex);
        } finally {
            // The buffer is released on success too, once its bytes are on the socket.
            if (body != null) {
                body.clear();
            }
        }
    }

    private Socket open(URL u) throws IOException {
        String host = u.getHost();
        // A URL without a port uses the scheme's default, 80 for http and 443 for https.
        int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
        boolean httpProxy = proxy != null && proxy.type() == Proxy.Type.HTTP;
        Socket socket;
        if (proxy != null && proxy.type() == Proxy.Type.SOCKS) {
            socket = new Socket(proxy);
        } else {
            socket = new Socket();
        }
        try {
            if (httpProxy) {
                socket.connect(proxy.address(), connectTimeout);
            } else if (proxy != null && proxy.type() == Proxy.Type.SOCKS) {
                // An unresolved address leaves name resolution to the SOCKS proxy.
                socket.connect(InetSocketAddress.createUnresolved(host, port), connectTimeout);
            } else {
                socket.connect(new InetSocketAddress(host, port), connectTimeout);
            }
            // Set before the tunnel and handshake, so the CONNECT reply and the TLS handshake are
            // bounded by the read timeout as well.
            socket.setSoTimeout(readTimeout);
            if ("https".equalsIgnoreCase(u.getProtocol())) {
                if (httpProxy) {
                    tunnel(socket, host, port);
                }
                // The last argument (autoClose true) makes closing the TLS socket close the plain
                // one beneath. Host and port are given so the handshake names and checks the real
                // server, not the proxy.
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
                SSLParameters parameters = ssl.getSSLParameters();
                // With "HTTPS" identification, the handshake fails unless the certificate matches
                // host.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
                ssl.startHandshake();
                socket = ssl;
            }
            return socket;
        } catch (IOException ex) {
            IOUtils.close(socket);
            throw ex;
        }
    }

    /**
     * Asks an HTTP proxy for a raw connection to host:port, for TLS to run through.
     */
    private void tunnel(Socket socket, String host, int port) throws IOException {
        String target = host + ":" + port;
        OutputStream out = socket.getOutputStream();
        // The proxy's whole reply head, up to the blank line, must be read before TLS starts on
        // this socket.
        out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        InputStream in = socket.getInputStream();
        String statusLine = HttpResponse.readLine(in);
        String line;
        do {
            line = HttpResponse.readLine(in);
        } while (!StringUtils.isEmpty(line));
        // Any 2xx status is accepted, e.g. "HTTP/1.1 200 Connection established".
        if (statusLine == null || !statusLine.matches("HTTP/\\S+\\s+2\\d\\d.*")) {
            throw new HttpClientException("proxy refused CONNECT " + target + ": " + statusLine);
        }
    }

    private String getHead(URL u, CacheData body) {
        boolean https = "https".equalsIgnoreCase(u.getProtocol());
        // getFile holds the path and query. An empty path becomes "/".
        String target = StringUtils.isEmpty(u.getFile()) ? "/" : u.getFile();
        // a plain request through an HTTP proxy names the whole URL
        if (proxy != null && proxy.type() == Proxy.Type.HTTP && !https) {
            target = u.getProtocol() + "://" + u.getAuthority() + target;
        }
        StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(target).append(" HTTP/1.1\r\n");
        if (getHeader("Host") == null) {
            // The port is named only when the URL gives one explicitly.
            head.append("Host: ").append(u.getPort() < 0 ? u.getHost() : u.getHost() + ":" + u.getPort()).append("\r\n");
        }
        for (String[] header : headers) {
            // A caller's Content-Length is dropped. The true buffered size is written below.
            if (!"Content-Length".equalsIgnoreCase(header[0])) {
                head.append(header[0]).append(": ").append(header[1]).append("\r\n");
            }
        }
        if (body != null) {
            head.append("Content-Length: ").append(body.size()).append("\r\n");
        } else if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
            head.append("Content-Length: 0\r\n");
        }
        if (getHeader("Connection") == null) {
            // Unless set otherwise, the server is asked to close, matching one socket per request.
            head.append("Connection: close\r\n");
        }
        return head.append("\r\n").toString();
    }
}
