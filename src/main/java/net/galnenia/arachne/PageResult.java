/*
 * A handler result that writes its own response; PageMethod gives such returns the page type.
 */
package net.galnenia.arachne;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PageResult {
	void process(HttpServletRequest request,HttpServletResponse response)throws Exception;
}
