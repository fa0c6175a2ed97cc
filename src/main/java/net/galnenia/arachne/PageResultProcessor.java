/*
 * Renders a handler's result of type R onto the servlet response.
 */
package net.galnenia.arachne;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PageResultProcessor<R>{
	public void process(R result,HttpServletRequest request,HttpServletResponse response)throws Exception;
}
