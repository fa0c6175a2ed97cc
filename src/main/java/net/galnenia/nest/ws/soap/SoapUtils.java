/*
 * Builds and navigates SOAP 1.1 envelope DOM trees: an Envelope element becomes the document root,
 * and Header, Body and Fault children are found or created beneath it. Each create method first
 * looks for an existing child and returns it when found, so repeated calls reuse that element. The
 * Document overloads start from the document element, so the envelope must already be the root, as
 * creaetSoapDocument arranges. The static block registers the "soap" prefix and the envelope
 * schema resource used by getSoapEnvelopeSchema.
 */
package net.galnenia.nest.ws.soap;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.xsd.Schema;
import net.galnenia.nest.ws.xsd.Xsds;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoapUtils {


    static {
        // Registered once at class load so that later serialization and schema lookups find the
        // envelope namespace mapping.
        XmlUtils.setNamespacePrefix("http://schemas.xmlsoap.org/soap/envelope/", "soap");
        Xsds.setUrl("http://schemas.xmlsoap.org/soap/envelope/", "/net/galnenia/nest/ws/soap/soap-env.xml");
    }

    private SoapUtils() {
    }

    /**
     * Exceptions go to ExceptionUtils.wrapException; null is returned only if that call returns
     * normally.
     */
    public static Schema getSoapEnvelopeSchema() {
        try {
            return Xsds.getSchemaForNamespace("http://schemas.xmlsoap.org/soap/envelope/");
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
        return null;
    }

    public static Element createSoapEnvelopeElement(Document document) {
        Element envelope = document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
        // The prefix makes the element serialize as soap:Envelope instead of using a default
        // namespace.
        envelope.setPrefix("soap");
        // Appending to the document makes the envelope the root; under DOM rules this fails if the
        // document already has a document element.
        document.appendChild(envelope);
        XmlUtils.getAndCreateNamespacePrefix("http://schemas.xmlsoap.org/soap/envelope/", envelope);
        return envelope;
    }

    /**
     * Produces a fresh document whose root is the envelope, ready for the Document overloads
     * below.
     */
    public static Document creaetSoapDocument() {
        try {
            Document doc = XmlUtils.createDocument();
            createSoapEnvelopeElement(doc);
            return doc;
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
        return null;
    }

    public static Element createSoapBodyElement(Document document) {
        return createSoapBodyElement(document.getDocumentElement());
    }

    public static Element createSoapHeaderElement(Document document) {
        return createSoapHeaderElement(document.getDocumentElement());
    }

    /**
     * If a Body already exists it is returned unchanged; otherwise a new one is appended to the
     * envelope. When both are needed, create the Header first, because SOAP 1.1 expects Header
     * before Body among the envelope's children.
     */
    public static Element createSoapBodyElement(Element envelope) {
        Element body = getSoapBodyElement(envelope);
        if (body != null)
            return body;

        return XmlUtils.appendElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Body", envelope);
    }

    public static Element createSoapHeaderElement(Element envelope) {
        Element header = getSoapHeaderElement(envelope);
        if (header != null)
            return header;

        return XmlUtils.appendElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Header", envelope);
    }

    public static Element getSoapBodyElement(Element envelope) {
        return XmlUtils.getChildElement(envelope, "http://schemas.xmlsoap.org/soap/envelope/", "Body");
    }

    public static Element getSoapHeaderElement(Element envelope) {
        return XmlUtils.getChildElement(envelope, "http://schemas.xmlsoap.org/soap/envelope/", "Header");
    }

    public static Element getSoapBodyElement(Document document) {
        return getSoapBodyElement(document.getDocumentElement());
    }

    public static Element getSoapHeaderElement(Document document) {
        return getSoapHeaderElement(document.getDocumentElement());
    }

    /**
     * The Fault is looked up only among the direct children of the given Body.
     */
    public static Element getFaultElement(Element body) {
        return XmlUtils.getChildElement(body, "http://schemas.xmlsoap.org/soap/envelope/", "Fault");
    }

    public static Element createFaultElement(Element body) {
        Element fault = getFaultElement(body);
        if (fault != null)
            return fault;

        return XmlUtils.appendElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault", body);
    }

}
