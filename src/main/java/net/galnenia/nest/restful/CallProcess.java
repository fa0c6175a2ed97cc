/*
 * Package-visible, mutable state of one call: its method, argument values, URL being built, header
 * and body values, HTTP response, parsed result, return value and fail rules.
 */
package net.galnenia.nest.restful;

import java.util.List;
import java.util.Map;

import net.galnenia.commons.httpclient.HttpResponse;

/**
 * call process
 */
class CallProcess {
    CallMethod method;
    Object[] argValues;
    StringBuilder url;
    Map<String, String> headerValues;
    Map<String, Object> bodyValues;
    HttpResponse httpResponse;
    Object responseResult;
    Object returnVal;
    List<FailInfo> fails;

}
