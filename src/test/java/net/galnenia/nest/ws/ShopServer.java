/*
 * Starts Jetty on a free loopback port, with WebServiceServlet serving ShopService at /ws/shop;
 * its init parameters name the service class and SessionInterceptor. Order and Receipt are the
 * input and output beans of place, and Session is the SOAP header that the interceptor declares in
 * both directions. The interceptor applies only to place of ShopService: beforeCall may refuse a
 * call with a fault, afterCall bumps a static counter, and getOutputHeader builds the reply header
 * from the request header. Callers construct a server, use getUrl, then call stop.
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.xml.namespace.QName;

import net.galnenia.nest.ws.soap.SoapFault;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Test helper: the SOAP service ShopService served by WebServiceServlet at /ws/shop in Jetty 8 on
 * loopback, with SessionInterceptor on its place operation.
 */
public class ShopServer {
    /**
     * Target namespace of the service; clients and the WSDL checks in the tests compare against
     * it.
     */
    public static final String NAMESPACE = "http://shop.example.net/";

    public static class Order {
        private String item;
        private int quantity;
        private double price;

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }
    }

    public static class Receipt {
        private String customer;
        private String item;
        private double total;

        public String getCustomer() {
            return customer;
        }

        public void setCustomer(String customer) {
            this.customer = customer;
        }

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }

        public double getTotal() {
            return total;
        }

        public void setTotal(double total) {
            this.total = total;
        }
    }

    /** The SOAP header of place: the caller's user in, the same user and a trace out. */
    public static class Session {
        private String user;
        private String trace;

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getTrace() {
            return trace;
        }

        public void setTrace(String trace) {
            this.trace = trace;
        }
    }

    @WebService(targetNamespace = NAMESPACE, serviceName = "ShopService")
    public static class ShopService {
        public Receipt place(Order order, String customer) {
            if (order.getQuantity() <= 0) {
                // The tests expect this message to come back as the fault string.
                throw new IllegalArgumentException("quantity must be positive");
            }
            Receipt receipt = new Receipt();
            receipt.setCustomer(customer);
            receipt.setItem(order.getItem());
            // For example, 3 × 1.5 gives 4.5.
            receipt.setTotal(order.getQuantity() * order.getPrice());
            return receipt;
        }
    }

    /** Refuses the user "mallory" with a Client fault and answers every call with a trace header. */
    public static class SessionInterceptor implements WebServiceInterceptor {
        /**
         * Static and never reset, so the tests read it as the difference around a single call.
         */
        static final AtomicInteger CALLS = new AtomicInteger();

        @Override
        public boolean accept(Class<?> serviceType) {
            // Together with the method check below, this limits the headers and hooks to place of
            // ShopService.
            return serviceType == ShopService.class;
        }

        @Override
        public boolean accept(Class<?> serviceType, Method method) {
            return "place".equals(method.getName());
        }

        @Override
        public Class<?> getInputHeaderType(Class<?> serviceType, Method method) {
            // The same Session type is used for the input and output headers.
            return Session.class;
        }

        @Override
        public Class<?> getOutputHeaderType(Class<?> serviceType, Method method) {
            return Session.class;
        }

        @Override
        public void beforeCall(WsdlSoapInvoke invoke) throws Exception {
            Session session = (Session) invoke.getHeader();
            // A request without a header gives null and is let through.
            if (session != null && "mallory".equals(session.getUser())) {
                SoapFault fault = new SoapFault();
                // Client fault code in the SOAP 1.1 envelope namespace; the tests check its local
                // part "Client" and the string "access denied".
                fault.setFaultcode(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client"));
                fault.setFaultstring("access denied");
                throw new WsException(fault);
            }
        }

        @Override
        public void afterCall(WsdlSoapInvoke invoke) throws Exception {
            CALLS.incrementAndGet();
        }

        @Override
        public Object getOutputHeader(WsdlSoapInvoke invoke) throws Exception {
            // With no request header the user is "guest".
            Session in = (Session) invoke.getHeader();
            Session out = new Session();
            out.setUser(in == null ? "guest" : in.getUser());
            // For example, user ann calling place gets "served place to ann".
            out.setTrace("served " + invoke.getOperation().getName() + " to " + out.getUser());
            return out;
        }
    }

    private Server server;
    private String url;

    public ShopServer() throws Exception {
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 takes a free port, which is read back through getLocalPort.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        ServletHolder holder = new ServletHolder(new WebServiceServlet());
        holder.setInitParameter("class", ShopService.class.getName());
        holder.setInitParameter("interceptor", SessionInterceptor.class.getName());
        context.addServlet(holder, "/ws/shop");
        server.setHandler(context);
        server.start();
        // Built only after start, because the local port is known only then.
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/ws/shop";
    }

    /** The service's URL; with "?wsdl" its WSDL. */
    public String getUrl() {
        return url;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
