/*
 * Contract for a pluggable request parser: accept decides by request and content type whether it
 * applies, and init prepares it and returns the request to continue with. The other methods fill
 * forms, resolve typed parameters by name and position, check whether a parameter is present and
 * expose the raw body.
 */
package net.galnenia.arachne;

import java.lang.reflect.Type;
import java.util.Deque;

import javax.servlet.http.HttpServletRequest;

import net.galnenia.commons.util.Inputable;

public interface RequestParser {

    boolean accept(HttpServletRequest request, String contentType);

    HttpServletRequest init(HttpServletRequest request, String encoding, RequestContext context) throws Exception;

    void fillForm(Object result, String encoding, HttpServletRequest request, RequestContext context) throws Exception;

    Object getParameter(Type type, int order, String paramName, HttpServletRequest request, RequestContext context, Deque<Type> classs) throws Exception;

    boolean containsParameter(String paramName, HttpServletRequest request);

    Inputable getRequestBody(HttpServletRequest request);
}
