package net.galnenia.nest.restful;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.json.JsonParser;
import net.galnenia.commons.util.json.JsonSerializer;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * xml 响应解析. The document element is read as a map: each child element is an entry of its
 * local name (a repeated name gives a list), an element whose children are all "element" (as
 * XmlBeanSerializer writes collections) is a list, and an element without child elements is its
 * text. The result goes through JSON, so it converts to beans like a JSON reply does.
 */
public class XmlBodyParser extends ObjectBodyParser {
    public static final XmlBodyParser INSTANCE = new XmlBodyParser();

    @Override
    public String getAccept() throws Exception {
        return "application/xml, text/xml";
    }

    @Override
    public Object parse(InputStream in, String charset) throws Exception {
        byte[] bs = IOUtils.streamToBytes(in);
        // An empty body gives null instead of a parse error.
        if (bs.length == 0) {
            return null;
        }
        Object value;
        try {
            // The document's own declaration gives its encoding.
            Document document = XmlUtils.createDocument(bs);
            value = toValue(document.getDocumentElement());
        } catch (Exception ex) {
            // A body that does not parse as XML becomes the exception message, decoded in the
            // response charset.
            throw new RestfulException(new String(bs, charset));
        }
        // The round trip through JSON gives the same maps and lists that JsonParser gives for a
        // JSON reply.
        JsonSerializer serializer = new JsonSerializer();
        serializer.serialize(value);
        return new JsonParser(serializer.toString()).parse();
    }

    private Object toValue(Element element) {
        // Created only at the first child element. If it stays null, the element is read as text.
        Map<String, Object> map = null;
        // Every child value in document order, returned when all children are named "element".
        List<Object> list = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                // The local name is null when the document is built without namespace support, so
                // the node name is used then.
                String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
                Object value = toValue(child);
                list.add(value);
                if (map == null) {
                    map = new LinkedHashMap<>();
                }
                if (!map.containsKey(name)) {
                    map.put(name, value);
                } else {
                    Object old = map.get(name);
                    // Repeated marks values already collected under a name. A child value that is
                    // itself a list stays one entry. Example: <a><b>1</b><b>2</b></a> gives {b=[1,
                    // 2]}.
                    if (old instanceof Repeated) {
                        ((Repeated) old).add(value);
                    } else {
                        Repeated repeated = new Repeated();
                        repeated.add(old);
                        repeated.add(value);
                        map.put(name, repeated);
                    }
                }
            }
        }
        if (map == null) {
            // An element without child elements, such as <b/>, gives "".
            return element.getTextContent();
        }
        // Example: <items><element>1</element><element>2</element></items> gives [1, 2]. A single
        // "element" child also gives a one-item list.
        if (map.size() == 1 && map.containsKey("element")) {
            return list;
        }
        return map;
    }

    /**
     * The values of a repeated child name, told apart from a child that is itself a list.
     */
    private static class Repeated extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }
}
