/*
 * Request context published while a SOAP call runs: it carries the servlet request and response,
 * serves the request bytes already held by the WsdlSoapInvoke as its input, and reports that
 * invoke's service class and resolved method.
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.io.BaseHttpRequestContext;
import net.galnenia.commons.util.io.InvokeHttpRequestContext;

public class WsdlSoapInvokeContext extends BaseHttpRequestContext implements InvokeHttpRequestContext {
	private WsdlSoapInvoke invoke;

	public WsdlSoapInvokeContext(HttpServletRequest request, HttpServletResponse response, WsdlSoapInvoke invoke) {
		// The input is served from the bytes the invoke already holds.
		super(request, response, new Inputable.ByteInput(invoke.getInputBytes()));
		this.invoke = invoke;
	}

	public WsdlSoapInvoke getInvoke() {
		return invoke;
	}

	@Override
	public Class<?> getInvokeClass() {
		return invoke.getType();
	}

	@Override
	public Method getInvokeMethod() {
		return invoke.getMethod();
	}
}
