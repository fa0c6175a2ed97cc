/*
 * Contract for turning a forward path and form into a response; the implementations here always
 * return true.
 */
package net.galnenia.arachne.result;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ForwardProcessor {

    boolean process(String path, Object form, HttpServletRequest request, HttpServletResponse response, String segment) throws Exception;
}
