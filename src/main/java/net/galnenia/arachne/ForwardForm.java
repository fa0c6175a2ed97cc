/*
 * Default form whose init returns the current request's URI, read through
 * RequestContext.getContext().
 */
package net.galnenia.arachne;

import net.galnenia.commons.util.io.WebUtils;

public class ForwardForm {
	public String init(){
		return WebUtils.getRequestURI(RequestContext.getContext().getRequest());
	}
}
