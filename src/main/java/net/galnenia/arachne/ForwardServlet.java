/*
 * Serves GET requests by running a single PageClass through a new RequestContext. init first runs
 * PageInit.init0, then builds the PageClass from the "form" init parameter. If that parameter is
 * missing or loading it fails, init falls back to ForwardForm with init as the default method, and
 * registers that class.
 */
package net.galnenia.arachne;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;

public class ForwardServlet extends HttpServlet{
	private static final long serialVersionUID = 4258709764170048656L;

	/**
	 * Set in init; process does nothing while it is null.
	 */
	private transient PageClass pageClass;
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		PageInit.init0(servletConfig);
		
		String formName=servletConfig.getInitParameter("form");
		if(formName!=null){
			try {
				pageClass=PageClass.getClassInfo(BeanUtils.getClassForName(formName));
			} catch (Throwable e) {
				ExceptionUtils.logException(e);
			}
		}
		// Also reached when the named class fails to load, because that exception is only logged.
		if(pageClass==null){
			pageClass=new PageClass(ForwardForm.class);
			pageClass.setDefaultMethod("init");
			pageClass.addAllMethod();
			try {
				PageClass.addClass(pageClass);
			} catch (Throwable e) {
				ExceptionUtils.logException(e);
			}
		}
		
	}
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
	}
	
	protected void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(pageClass !=null){
			// Each request gets its own RequestContext.
			RequestContext.createContext(request, response, getServletConfig()).process(pageClass,null,null);
		}
	}
}
