package net.galnenia.commons.util.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Processor;
import net.galnenia.commons.util.StringUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * DOM helpers: parsing and saving documents, finding child elements, element text, and
 * namespace prefixes.
 * <p>
 * Child lookups by name compare the node name (so "a:b" matches only "a:b"); lookups with a
 * namespace compare the namespace and the local name.
 */
public final class XmlUtils {

    /**
     * Prefixes to use for namespaces when a prefix has to be declared.
     */
    private static final Map<String, String> PREFIXES = new ConcurrentHashMap<>();

    /**
     * A fixed copy of a node list, which stays the same while the nodes are moved or removed.
     */
    public static class ArrayNodeList implements NodeList {

        /**
         * Filled once at construction; later changes to the source list do not reach it.
         */
        private final List<Node> nodes;

        public ArrayNodeList(NodeList nodeList) {
            int n = nodeList.getLength();
            nodes = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                nodes.add(nodeList.item(i));
            }
        }

        /**
         * Takes the list as it is, without copying; only getChildElements passes one, a list it
         * built itself.
         */
        private ArrayNodeList(List<Node> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Node item(int index) {
            // Out-of-range indexes give null rather than throwing, as NodeList.item requires.
            return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
        }

        @Override
        public int getLength() {
            return nodes.size();
        }
    }

    private XmlUtils() {
    }

    // ---------------------------------------------------------------- documents

    private static DocumentBuilder getDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
        // A DocumentBuilderFactory is not thread-safe, so a new one is made per call and these
        // methods may run on several threads.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        // A DOCTYPE naming an external DTD (old web.xml files) must not make the parser fetch it.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Entities declared in the document must not make the parser read files or URLs either.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newDocumentBuilder();
    }

    public static Document createDocument() throws ParserConfigurationException {
        return getDocumentBuilder(true).newDocument();
    }

    /**
     * Parses with namespaces; the stream is not closed.
     */
    public static Document createDocument(InputStream in) throws Exception {
        // No system id is given, so relative references in the document have no base to resolve
        // against.
        return getDocumentBuilder(true).parse(in);
    }

    public static Document createDocument(byte[] bytes) throws Exception {
        return createDocument(new ByteArrayInputStream(bytes));
    }

    /**
     * Parses the file at the path.
     */
    public static Document createDocument(String path) throws Exception {
        return createDocument(new File(path), true);
    }

    /**
     * @param namespaceAware false for files whose prefixes are not declared, such as config files
     *                       using "cyan:if"
     */
    public static Document createDocument(File file, boolean namespaceAware) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            // The file's URI is the system id, the base for relative references in the document.
            return getDocumentBuilder(namespaceAware).parse(in, file.toURI().toString());
        }
    }

    public static void saveDocument(OutputStream out, Document document, String charset) throws IOException {
        try {
            // A transformer without a stylesheet writes the DOM unchanged; the stream is left
            // open.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The charset names both the encoding of the written bytes and the one in the XML
            // declaration.
            transformer.setOutputProperty(OutputKeys.ENCODING, charset);
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
    }

    public static byte[] saveDocument(Document document, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        saveDocument(out, document, charset);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- values

    /**
     * The text of the element's text and CDATA children as it is (not trimmed), or null when the
     * element has none.
     */
    public static String getElementValue(Element element) {
        StringBuilder buffer = null;
        NodeList nodes = element.getChildNodes();
        int n = nodes.getLength();
        for (int i = 0; i < n; i++) {
            Node node = nodes.item(i);
            // CDATASection extends Text, so CDATA is included; comments and the text inside child
            // elements are not.
            if (node instanceof Text) {
                if (buffer == null) {
                    buffer = new StringBuilder();
                }
                buffer.append(node.getNodeValue());
            }
        }
        // An element whose only text child is empty gives "", not null.
        return buffer == null ? null : buffer.toString();
    }

    /**
     * The text of the first child element of the name, or null when there is no such child.
     */
    public static String getElementValue(Element element, String childName) {
        Element child = getChildElement(element, childName);
        return child == null ? null : getElementValue(child);
    }

    // ---------------------------------------------------------------- children

    private static boolean matches(Node node, String namespace, String localName) {
        String uri = node.getNamespaceURI();
        // An empty or null namespace matches only nodes without a namespace URI; otherwise the
        // URIs must be equal.
        return localName.equals(getLocalName(node)) && (StringUtils.isEmpty(namespace) ? StringUtils.isEmpty(uri) : namespace.equals(uri));
    }

    private static String getLocalName(Node node) {
        // The local name is null for nodes from a parser that is not namespace-aware or from
        // createElement. The part after the first colon is used instead: "cyan:if" gives "if", and
        // "if" stays "if" because indexOf returns -1.
        String localName = node.getLocalName();
        if (localName == null) {
            localName = node.getNodeName();
            localName = localName.substring(localName.indexOf(':') + 1);
        }
        return localName;
    }

    public static Element getFirstChildElement(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    public static Element getChildElement(Element element, String name) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Compares the whole node name, prefix included.
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    public static Element getChildElement(Element element, String namespace, String localName) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && matches(node, namespace, localName)) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * The first child element of the local name, whatever its namespace.
     */
    public static Element getChildElementByLocalName(Element element, String localName) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(getLocalName(node))) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * The child elements of the name, in document order (an empty list when there are none).
     */
    public static NodeList getChildElements(Element element, String name) {
        List<Node> nodes = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                nodes.add(node);
            }
        }
        return new ArrayNodeList(nodes);
    }

    /**
     * Follows a path of child names separated by dots, e.g. "user.address" is the first "address"
     * child of the first "user" child. Null when a step is missing.
     */
    public static Element getChildElementByExpression(Element element, String expression) {
        for (String name : expression.split("\\.")) {
            // Checked before each step, so a missing step ends the walk; a missing last step gives
            // null too.
            if (element == null) {
                return null;
            }
            element = getChildElement(element, name);
        }
        return element;
    }

    /**
     * All the elements at the end of a dotted path (see getChildElementByExpression), or null
     * when the path before the last name is missing.
     */
    public static NodeList getChildElementsByExpression(Element element, String expression) {
        int index = expression.lastIndexOf('.');
        // The path is split only at a dot after the first character. For "user.address" the names
        // "address" are looked up under "user"; without a dot they are looked up directly under
        // element.
        if (index > 0) {
            element = getChildElementByExpression(element, expression.substring(0, index));
            if (element == null) {
                return null;
            }
        }
        return getChildElements(element, expression.substring(index + 1));
    }

    /**
     * Calls the processor for each child element. The children are taken before the first call,
     * so the processor may move or remove them. A checked exception of the processor is rethrown
     * wrapped (see ExceptionUtils.wrapException).
     */
    public static void eachChildElement(Element element, Processor<Element> processor) {
        each(element, null, null, processor);
    }

    public static void eachChildElement(Element element, String name, Processor<Element> processor) {
        each(element, null, name, processor);
    }

    public static void eachChildElement(Element element, String namespace, String localName, Processor<Element> processor) {
        // A null namespace becomes "" so that each() compares by namespace and local name; a null
        // namespace in each() means compare by node name.
        each(element, namespace == null ? "" : namespace, localName, processor);
    }

    private static void each(Element element, String namespace, String name, Processor<Element> processor) {
        // Copied first, so a processor that moves or removes children does not shift the nodes
        // still to come.
        NodeList nodes = new ArrayNodeList(element.getChildNodes());
        int n = nodes.getLength();
        for (int i = 0; i < n; i++) {
            Node node = nodes.item(i);
            // A null name takes every child element.
            if (node instanceof Element && (name == null || (namespace == null ? name.equals(node.getNodeName()) : matches(node, namespace, name)))) {
                try {
                    processor.process((Element) node);
                } catch (Exception ex) {
                    ExceptionUtils.wrapException(ex);
                }
            }
        }
    }

    // ---------------------------------------------------------------- building

    /**
     * Appends a child element holding the text; nothing is appended for a null text.
     *
     * @return the new element, or null
     */
    public static Element appendChildElement(Element element, String name, String text) {
        if (text == null) {
            return null;
        }
        // createElement gives the child no namespace, even when the parent has one.
        Element child = element.getOwnerDocument().createElement(name);
        child.appendChild(element.getOwnerDocument().createTextNode(text));
        element.appendChild(child);
        return child;
    }

    /**
     * Like appendChildElement, with the text in a CDATA section.
     */
    public static Element appendCDATAChildElement(Element element, String name, String text) {
        if (text == null) {
            return null;
        }
        Element child = element.getOwnerDocument().createElement(name);
        child.appendChild(element.getOwnerDocument().createCDATASection(text));
        element.appendChild(child);
        return child;
    }

    /**
     * Imports a copy of the node (with its descendants) into the document.
     */
    public static Node clone(Node node, Document document) {
        // The node itself stays in its own document, unchanged.
        return document.importNode(node, true);
    }

    /**
     * Copies the attributes of one element to another, which may belong to another document.
     */
    public static void cloneAttributes(Element from, Element to) {
        NamedNodeMap attributes = from.getAttributes();
        int n = attributes.getLength();
        for (int i = 0; i < n; i++) {
            Attr attr = (Attr) attributes.item(i);
            // Namespaced attributes, xmlns declarations among them, keep their namespace and
            // qualified name. An attribute already on the target with the same name is
            // overwritten.
            if (attr.getNamespaceURI() != null) {
                to.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
            } else {
                to.setAttribute(attr.getName(), attr.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- namespaces

    /**
     * Sets the prefix to declare for a namespace when it has none in scope.
     */
    public static void setNamespacePrefix(String namespace, String prefix) {
        // The table is static, so a prefix set here applies to every later caller of this class.
        PREFIXES.put(namespace, prefix);
    }

    /**
     * The prefix of the namespace in scope at the element; when there is none, a prefix is
     * declared on the element: the one set for the namespace, else "ns1", "ns2"...
     */
    public static String getAndCreateNamespacePrefix(String namespace, Element element) {
        return getAndCreateNamespacePrefix(namespace, element, null);
    }

    /**
     * Like getAndCreateNamespacePrefix(namespace, element), declaring the given prefix (when it is
     * not bound to another namespace) if the namespace has no prefix in scope. An empty namespace
     * has no prefix (null).
     */
    public static String getAndCreateNamespacePrefix(String namespace, Element element, String prefix) {
        if (StringUtils.isEmpty(namespace)) {
            return null;
        }
        // The xml prefix is bound by definition and is never declared.
        if (XMLConstants.XML_NS_URI.equals(namespace)) {
            return XMLConstants.XML_NS_PREFIX;
        }
        // A namespace bound only as the default namespace has no prefix here, so a prefix is
        // declared for it.
        String existing = element.lookupPrefix(namespace);
        if (existing != null) {
            return existing;
        }
        if (StringUtils.isEmpty(prefix)) {
            prefix = PREFIXES.get(namespace);
        }
        // Without a prefix the candidates are ns1, ns2, ns3 and so on. With "tns" they are tns,
        // tns1, tns2 and so on, until one is unbound at the element.
        String base = StringUtils.isEmpty(prefix) ? "ns" : prefix;
        String candidate = StringUtils.isEmpty(prefix) ? "ns1" : prefix;
        // Any binding makes the candidate taken; the namespace itself has no prefix in scope, so a
        // bound candidate always belongs to another namespace.
        for (int i = StringUtils.isEmpty(prefix) ? 2 : 1; element.lookupNamespaceURI(candidate) != null; i++) {
            candidate = base + i;
        }
        // The xmlns declaration on the element covers the element and its descendants.
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + candidate, namespace);
        return candidate;
    }

    /**
     * The prefix of the namespace at the node, declared on the document element (or on the node
     * itself while it is outside the document) when it is not in scope.
     */
    private static String getPrefix(String namespace, Element element) {
        String prefix = element.lookupPrefix(namespace);
        if (prefix != null) {
            return prefix;
        }
        Element root = element.getOwnerDocument().getDocumentElement();
        boolean attached = false;
        // The node is attached when the document element is among its ancestors. A detached node,
        // or a document without a document element, gets the declaration on the node itself, so it
        // travels with the node when appended.
        for (Node node = element; node != null; node = node.getParentNode()) {
            if (node == root) {
                attached = true;
                break;
            }
        }
        return getAndCreateNamespacePrefix(namespace, attached ? root : element);
    }

    /**
     * The qualified name for a namespace and local name, e.g. "tns:Order", with a prefix in scope
     * at the element (declared when missing). A name without namespace has no prefix.
     */
    public static String getFullName(String namespace, String localName, Element element) {
        if (StringUtils.isEmpty(namespace) || StringUtils.isEmpty(localName)) {
            // The local name is returned unchanged, even when empty or null.
            return localName;
        }
        return getPrefix(namespace, element) + ":" + localName;
    }

    public static String getFullName(QName qName, Element element) {
        return getFullName(qName.getNamespaceURI(), qName.getLocalPart(), element);
    }

    /**
     * Reads a qualified name such as "tns:Order" (or "Order" in the default namespace) with the
     * namespaces in scope at the element.
     */
    public static QName getQName(String name, Element element) {
        int index = name.indexOf(':');
        // With no colon, or a colon at the start, there is no prefix, and lookupNamespaceURI(null)
        // gives the default namespace. For "tns:Order" the prefix is "tns" and the local part is
        // "Order".
        String prefix = index > 0 ? name.substring(0, index) : null;
        String namespace = element.lookupNamespaceURI(prefix);
        // An unbound prefix gives the namespace "" with the prefix kept.
        return new QName(namespace == null ? "" : namespace, name.substring(index + 1), prefix == null ? "" : prefix);
    }

    /**
     * Creates an element of the namespace, prefixed with the namespace's prefix at the parent, but
     * does not append it.
     */
    public static Element createElementNS(String namespace, String name, Element parent) {
        Document document = parent.getOwnerDocument();
        // The element is unprefixed when the namespace is the default at the parent.
        if (parent.isDefaultNamespace(namespace)) {
            return document.createElementNS(namespace, name);
        }
        // getPrefix may add an xmlns declaration on the document element or on the parent.
        return document.createElementNS(namespace, getPrefix(namespace, parent) + ":" + name);
    }

    public static Element appendElementNS(String namespace, String name, Element parent) {
        Element element = createElementNS(namespace, name, parent);
        parent.appendChild(element);
        return element;
    }

    /**
     * Sets an attribute of the namespace, prefixed with the namespace's prefix at the element.
     */
    public static void setAttributeNS(String namespace, String name, String value, Element element) {
        // Always prefixed: an unprefixed attribute has no namespace, whatever the default
        // namespace is.
        element.setAttributeNS(namespace, getPrefix(namespace, element) + ":" + name, value);
    }
}
