package net.galnenia.commons.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.util.KeyValue;

class WebUtilsTest {

    private static HttpServletRequest request(String remoteAddr, String forwardedFor) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRemoteAddr":
                            return remoteAddr;
                        case "getHeader":
                            return "X-Forwarded-For".equals(args[0]) ? forwardedFor : null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void remoteAddressTrustsTheForwardingHeaderOnlyFromAProxy() {
        // a client on the internet that sends the header itself
        assertEquals("8.8.8.8", WebUtils.getRemoteAddr(request("8.8.8.8", "1.2.3.4")));
        // a proxy on this machine passes the client's address on
        assertEquals("1.2.3.4", WebUtils.getRemoteAddr(request("127.0.0.1", "1.2.3.4")));
    }

    @Test
    void urlsAndQueryStrings() {
        assertEquals("http://example.com", WebUtils.encodeUrl("http://example.com"));

        // a plus in a query stands for a space, with or without a percent escape beside it
        assertEquals("q=a%20b&r=c%20d", WebUtils.encodeQueryString("q=a+b&r=c+%64"));
        KeyValue<String>[] parameters = WebUtils.queryStringToParameterList("q=a+b");
        assertEquals("a b", parameters[0].getValue());
    }
}
