package net.galnenia.commons.httpclient;

import java.net.Proxy;

/**
 * Creates HTTP requests; a proxy set here is used by every request made afterwards.
 */
public class HttpClient {
    /**
     * Read when a request is created. Requests made before a change keep the proxy they got.
     */
    private Proxy proxy;

    /**
     * An HTTP proxy (plain requests go through it, HTTPS through a CONNECT tunnel) or a SOCKS
     * proxy; null or Proxy.NO_PROXY connects directly.
     */
    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * @param url    absolute http or https URL, already encoded
     * @param method the HTTP method, e.g. "GET"; any method may carry a body
     */
    public HttpRequest request(String url, String method) {
        return new HttpRequest(url, method, proxy);
    }

    public HttpRequest post(String url) {
        return request(url, "POST");
    }
}
