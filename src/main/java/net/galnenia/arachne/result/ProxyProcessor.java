/*
 * Proxies the current request to the URL given by the result's string form, using
 * HttpProxyRewriter; a null result produces no response.
 */
package net.galnenia.arachne.result;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.ForwardResultProcessor;
import net.galnenia.commons.util.io.HttpProxyRewriter;

public class ProxyProcessor implements ForwardResultProcessor<Object> {

	@Override
	public void process(Object result, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		if(result != null) {
			new HttpProxyRewriter(result.toString()).rewrite(req, resp);
		}
	}

}
