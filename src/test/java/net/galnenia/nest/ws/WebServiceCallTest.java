/*
 * Drives the SOAP client against a ShopServer started once for the class. One test builds a
 * WebServiceCall from the served WSDL and calls place with and without a Session header, checking
 * the receipt, the reply header and two kinds of fault. The other test gets the same service
 * through the webservice factory of nest.xml as a proxy of the Shop interface.
 */
package net.galnenia.nest.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jws.WebService;

import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.ws.ShopServer.Order;
import net.galnenia.nest.ws.ShopServer.Receipt;
import net.galnenia.nest.ws.ShopServer.Session;
import net.galnenia.nest.ws.wsdl.Wsdls;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SOAP client against the service of ShopServer: WebServiceCall over the WSDL that
 * Wsdls.getWsdl reads from the server, and the proxy that the webservice factory of nest.xml makes.
 */
class WebServiceCallTest {
    private static ShopServer server;

    /**
     * Client-side interface in the service's namespace so the operation resolves; WsException is
     * declared to receive faults.
     */
    @WebService(targetNamespace = ShopServer.NAMESPACE)
    public interface Shop {
        Receipt place(Order order, String customer) throws WsException;
    }

    @BeforeAll
    static void start() throws Exception {
        server = new ShopServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static Order order(int quantity) {
        Order order = new Order();
        order.setItem("pen");
        order.setQuantity(quantity);
        // A price of 1.5 makes each total quantity × 1.5.
        order.setPrice(1.5);
        return order;
    }

    @Test
    void callsTheServiceWithHeaderAndGetsFaults() throws Exception {
        WebServiceCall call = new WebServiceCall(Wsdls.getWsdl(server.getUrl() + "?wsdl"));
        // The address is read from the soap address in the WSDL.
        assertEquals(server.getUrl(), call.getAddress());

        Session session = new Session();
        session.setUser("ann");
        // The session is sent as the request header and, per the assertion below, filled in from
        // the reply header.
        Receipt receipt = (Receipt) call.call("place", session, new Object[] { order(3), "Ann" }, Receipt.class);
        assertEquals("Ann", receipt.getCustomer());
        assertEquals("pen", receipt.getItem());
        assertEquals(4.5, receipt.getTotal());
        // the reply header is read into the header object
        assertEquals("served place to ann", session.getTrace());

        // No header is sent here; quantity 0 reaches the service, and its IllegalArgumentException
        // comes back as a fault whose code has the local part "error".
        WsException ex = assertThrows(WsException.class, () -> call.call("place", new Object[] { order(0), "Ann" }, Receipt.class));
        assertEquals("quantity must be positive", ex.getFault().getFaultstring());
        assertEquals("error", ex.getFault().getFaultcode().getLocalPart());

        session.setUser("mallory");
        // The interceptor refuses this user in beforeCall, before the service runs.
        ex = assertThrows(WsException.class, () -> call.call("place", session, new Object[] { order(1), "M" }, Receipt.class));
        assertEquals("access denied", ex.getMessage());
        assertEquals("Client", ex.getFault().getFaultcode().getLocalPart());
    }

    @Test
    void webserviceFactoryOfNestXmlMakesAProxy(@TempDir Path webRoot) throws Exception {
        // The proxy learns the service only from the wsdlLocation of the running server.
        Files.write(webRoot.resolve("nest.xml"), ("<nest><bean class=\"" + Shop.class.getName() + "\" factory=\"webservice\""
                + " wsdlLocation=\"" + server.getUrl() + "?wsdl\"/></nest>").getBytes(StandardCharsets.UTF_8));
        BeanContainer container = new BeanContainer();
        new XmlInjectLoader(webRoot.toString(), "nest.xml", container);

        Shop shop = container.get(Shop.class);
        Receipt receipt = shop.place(order(2), "Bob");
        assertEquals("Bob", receipt.getCustomer());
        // 2 × 1.5 gives 3.0.
        assertEquals(3.0, receipt.getTotal());
        WsException ex = assertThrows(WsException.class, () -> shop.place(order(-1), "Bob"));
        assertEquals("quantity must be positive", ex.getFault().getFaultstring());
    }
}
