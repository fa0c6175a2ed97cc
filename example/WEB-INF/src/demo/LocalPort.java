package demo;

import net.galnenia.arachne.urlrewrite.UrlRewriteItem;
import net.galnenia.arachne.urlrewrite.UrlRewriteItemFactory;

/**
 * The rewrite item $port(): the local port the request came in on, so that a PROXY rule of
 * rewrite.xml can pass a request on to this same server.
 */
public class LocalPort implements UrlRewriteItemFactory {

    @Override
    public UrlRewriteItem create(String expression) {
        // The expression is not used. The port is read for each request, e.g. 8080 gives "8080".
        return (request, params, prefix, extendName) -> Integer.toString(request.getLocalPort());
    }
}
