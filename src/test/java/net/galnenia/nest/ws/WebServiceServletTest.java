/*
 * Tests WebServiceServlet over raw HTTP against a ShopServer shared by the class. It fetches the
 * WSDL and checks its namespace, address and header declarations. It then posts hand-built SOAP
 * envelopes and reads the replies as XML or text: a normal call, the interceptor's fault, the
 * service's exception and an unknown operation. A separate test builds the WSDL of a bean that
 * refers to its own class without serving it.
 */
package net.galnenia.nest.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import net.galnenia.commons.httpclient.HttpClient;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.httpclient.StreamHttpContent;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.wsdl.WsdlSerializer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SOAP server: WebServiceServlet in Jetty 8 writes the WSDL that JavaToWsdl builds and answers
 * SOAP requests through WsdlSoapInvoke, with the interceptor applied.
 */
class WebServiceServletTest {
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static ShopServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ShopServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String text(HttpResponse response) throws Exception {
        // Replies with status 400 or above are on the error stream, so faults are read the same
        // way as normal replies.
        return new String(IOUtils.streamToBytes(response.getStatus() < 400 ? response.getInputStream() : response.getErrorStream()),
                StandardCharsets.UTF_8);
    }

    private static HttpResponse post(String envelope) throws Exception {
        return new HttpClient().post(server.getUrl())
                .connect(new StreamHttpContent(envelope.getBytes(StandardCharsets.UTF_8), "text/xml;charset=UTF-8"));
    }

    private static String envelope(String user, int quantity) {
        // user and quantity are put in unescaped; the header element is session, and the body
        // element is place with order and customer.
        return "<soap:Envelope xmlns:soap=\"" + SOAP + "\" xmlns:s=\"" + ShopServer.NAMESPACE + "\">"
                + "<soap:Header><s:session><user>" + user + "</user></s:session></soap:Header>"
                + "<soap:Body><s:place><order><item>pen</item><quantity>" + quantity + "</quantity><price>1.5</price></order>"
                + "<customer>Ann</customer></s:place></soap:Body></soap:Envelope>";
    }

    /**
     * parent has the bean's own class, so its schema type refers back to itself.
     */
    public static class Node {
        private String name;
        private Node parent;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Node getParent() {
            return parent;
        }

        public void setParent(Node parent) {
            this.parent = parent;
        }
    }

    public static class TreeService {
        public Node root(Node node) {
            return node;
        }
    }

    @Test
    void describesABeanWithAPropertyOfItsOwnClass() throws Exception {
        // The service is built directly rather than served; the WSDL is written with the shared
        // server's URL as its address.
        WsService service = new WsService(TreeService.class, "/ws/tree", null);
        Element root = WsdlSerializer.INSTANCE.serialize(service.getWsdl(), server.getUrl()).getDocumentElement();
        NodeList elements = root.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "element");
        String parentType = null;
        // Scans every XML Schema element for the one named parent; if there are several, the last
        // one wins.
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if ("parent".equals(element.getAttribute("name")))
                parentType = element.getAttribute("type");
        }
        // The type must name Node by prefixed reference rather than describe it inline.
        assertTrue(parentType != null && parentType.endsWith(":Node"), parentType);
    }

    @Test
    void servesWsdlAndAnswersSoapRequests() throws Exception {
        HttpResponse response = new HttpClient().request(server.getUrl() + "?wsdl", "GET").connect(null);
        assertEquals(200, response.getStatus());
        Document wsdl = XmlUtils.createDocument(text(response).getBytes(StandardCharsets.UTF_8));
        Element root = wsdl.getDocumentElement();
        assertEquals(ShopServer.NAMESPACE, root.getAttribute("targetNamespace"));
        Element address = (Element) root.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "address").item(0);
        // The soap address location must equal the served URL.
        assertEquals(server.getUrl(), address.getAttribute("location"));
        // the interceptor's header is declared on the binding of place
        assertEquals(2, root.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "header").getLength());

        // The counter is static and shared with other tests, so only its change across this call
        // is checked.
        int calls = ShopServer.SessionInterceptor.CALLS.get();
        response = post(envelope("ann", 3));
        String reply = text(response);
        assertEquals(200, response.getStatus(), reply);
        Document document = XmlUtils.createDocument(reply.getBytes(StandardCharsets.UTF_8));
        // 3 × 1.5 gives "4.5".
        assertEquals("4.5", document.getElementsByTagName("total").item(0).getTextContent(), reply);
        assertEquals("Ann", document.getElementsByTagName("customer").item(0).getTextContent(), reply);
        assertEquals("served place to ann", document.getElementsByTagName("trace").item(0).getTextContent(), reply);
        assertEquals(calls + 1, ShopServer.SessionInterceptor.CALLS.get());

        // the interceptor's fault, and the service's own exception as a fault
        reply = text(post(envelope("mallory", 3)));
        assertTrue(reply.contains("Fault") && reply.contains("access denied"), reply);
        reply = text(post(envelope("ann", 0)));
        assertTrue(reply.contains("Fault") && reply.contains("quantity must be positive"), reply);
        // an operation that the service lacks
        reply = text(post(envelope("ann", 1).replace("s:place>", "s:refund>")));
        // The fault names the missing operation in {namespace}localName form.
        assertTrue(reply.contains("Fault") && reply.contains("no operation for {" + ShopServer.NAMESPACE + "}refund"), reply);
    }
}
