/*
 * Servlet that handles GET and POST the same way, by running one PageClass through a new
 * RequestContext. init takes the class from the "form" init parameter. Otherwise it builds a
 * PageClass around ScriptForm with init as the default method and a request body property bound to
 * input, and registers it. If neither setup succeeds, process silently does nothing.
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

public class ScriptServlet extends HttpServlet {
	
	private static final long serialVersionUID = -4484149066772040502L;
	
	private PageClass pageClass;
	private ServletConfig sc;

	@Override
	public void init(ServletConfig config) throws ServletException {
		String formName = config.getInitParameter("form");
		
		// Load failures are only logged, leaving pageClass null so that the ScriptForm fallback
		// below takes over.
		if (formName != null) {
			try {
				Class<?> cls = BeanUtils.getClassForName(formName);
				pageClass = PageClass.getClassInfo(cls);
			}
			catch (Throwable ex) {
				ExceptionUtils.logException(ex);
			}
		}
		
		// Also reached when the named class could not be loaded.
		if (pageClass == null) {
			try {
				pageClass = new PageClass(ScriptForm.class);
				pageClass.setDefaultMethod("init");
				pageClass.addAllMethod();
				pageClass.addRequestBodyProperty(new RequestBodyProperty("", BeanUtils.getProperty(ScriptForm.class, "input")));
				PageClass.addClass(pageClass);
			}
			catch (Throwable ex) {
				ExceptionUtils.logException(ex);
			}
		}
		
		// Kept for RequestContext.createContext on every request.
		sc = config;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp);
	}

	protected void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Skipped when init produced no PageClass, so the request gets no output from this
		// servlet.
		if (pageClass != null) {
			RequestContext.createContext(request, response, sc).process(pageClass, null, null);
		}
	}

}
