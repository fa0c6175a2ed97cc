/*
 * Each encode default forwards to the other, so an implementation must override at least one or a
 * call recurses without end; the one-argument form passes null as data.
 */
package net.galnenia.nest.restful;

import java.util.Map;

import net.galnenia.commons.httpclient.HttpContent;

/**
 * http 请求体编码器
 *
 */
public interface RequestBodyEncoder {

    /**
     * 请求值编码
     */
    default HttpContent encode(Map<String, Object> bodyValues) throws Exception {
        return encode(bodyValues, null);
    }

    /**
     * 带附加数据的请求值编码
     */
    default HttpContent encode(Map<String, Object> bodyValues, Object data) throws Exception {
        return encode(bodyValues);
    }

}
