package net.galnenia.nest.ws;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.wsdl.WsdlSerializer;

/**
 * Serves one SOAP service. The init parameter "class" names the @WebService class (WsdlSoapInvoke
 * takes its instance from SystemConfig, or makes one), and the optional "interceptor" names a
 * WebServiceInterceptor class. A GET with "?wsdl" returns the WSDL, whose port address is the URL
 * of this servlet; each POST is a SOAP request answered by WsdlSoapInvoke.
 */
public class WebServiceServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private Class<?> type;
    private WebServiceInterceptor interceptor;
    private WsService service;

    @Override
    public void init() throws ServletException {
        try {
            // Any failure loading the class or creating the interceptor becomes a
            // ServletException, so the servlet does not go into service.
            type = BeanUtils.getClassForName(getInitParameter("class"));
            String interceptorClass = getInitParameter("interceptor");
            if (!StringUtils.isEmpty(interceptorClass)) {
                // The interceptor class needs a no-argument constructor.
                interceptor = (WebServiceInterceptor) BeanUtils.getClassForName(interceptorClass).getDeclaredConstructor().newInstance();
            }
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * Built on the first request, which gives the context and servlet path of the port address.
     */
    private synchronized WsService getService(HttpServletRequest request) {
        // The first request's context and servlet path become the port address for good.
        // Synchronization makes concurrent first requests build only one service.
        if (service == null) {
            service = new WsService(type, request.getContextPath() + request.getServletPath(), interceptor);
        }
        return service;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The query must be exactly "wsdl" in any case; "wsdl&x=1" gets HttpServlet's default GET
        // handling.
        if (!"wsdl".equalsIgnoreCase(request.getQueryString())) {
            super.doGet(request, response);
            return;
        }
        String url = request.getRequestURL().toString();
        String server = url.substring(0, url.length() - request.getRequestURI().length());
        response.setContentType("text/xml;charset=UTF-8");
        XmlUtils.saveDocument(response.getOutputStream(), WsdlSerializer.INSTANCE.serialize(getService(request).getWsdl(), server), "UTF-8");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // The whole body is held in memory. The raw bytes go along with the parsed document.
            byte[] bytes = IOUtils.streamToBytes(request.getInputStream());
            new WsdlSoapInvoke().invoke(getService(request), XmlUtils.createDocument(bytes), bytes, request, response);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }
}
