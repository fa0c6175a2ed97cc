/*
 * Parses an HTTP response into a result and reports an Accept type; the two parse defaults call
 * each other, so an implementation must override one of them.
 */
package net.galnenia.nest.restful;

import net.galnenia.commons.httpclient.HttpResponse;

/**
 * http 响应内容解析
 *
 */
public interface ResponseBodyParser {

    public String getAccept() throws Exception;

    default Object parse(HttpResponse response) throws Exception {
        return parse(response, null);
    }

    default Object parse(HttpResponse response, Object data) throws Exception {
        return parse(response);
    }
}
