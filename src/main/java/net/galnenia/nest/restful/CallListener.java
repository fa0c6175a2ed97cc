/*
 * Callbacks around a service call. beforeCall receives the request and a call name, and afterCall
 * receives the response and the elapsed milliseconds. Both receive the call, the method and the
 * cached input data, and both may throw.
 */
package net.galnenia.nest.restful;

import net.galnenia.commons.httpclient.HttpRequest;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.util.io.CacheData;

/**
 * 调用监听
 *
 */
public interface CallListener {
    void beforeCall(ServiceCall serviceCall , CallMethod method, HttpRequest request, CacheData callInputData, String callName) throws Exception;
    void afterCall(ServiceCall serviceCall ,CallMethod method, HttpResponse response, CacheData callInputData,long elapsedMillis ) throws Exception;
}
