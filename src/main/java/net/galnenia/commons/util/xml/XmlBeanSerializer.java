package net.galnenia.commons.util.xml;

import java.lang.reflect.Type;
import java.util.Collection;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Filter;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.bean.BeanSerializer;
import net.galnenia.commons.util.io.Base64;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an object as an XML document. The object is the "root" element; each property (or map
 * entry) is a child element of its name, each item of a collection or array is an "element"
 * child, and simple values are the element text. Null properties are left out. A map key that
 * is not an XML name becomes an "entry" element with a "key" attribute.
 */
public class XmlBeanSerializer extends BeanSerializer<XmlBeanSerializer> {

    private Document document;

    private Element current;

    /**
     * @param filter the properties to write, or null for all
     */
    public XmlBeanSerializer(Filter<PropertyInfo> filter) {
        super(filter);
    }

    /**
     * The document of the last serialized object.
     */
    public Document getDocument() {
        return document;
    }

    @Override
    protected void serialize(Object bean, String properties, String property, Type type, PropertyInfo propertyInfo, Object parent) throws Exception {
        Element element;
        // A null current marks a top-level call, which starts a new document; nested calls append
        // to current.
        if (current == null) {
            document = XmlUtils.createDocument();
            element = document.createElement("root");
            document.appendChild(element);
        } else {
            element = createElement(property == null ? "element" : property);
            current.appendChild(element);
        }
        // current is restored in finally, so siblings attach to the parent. After a failed
        // top-level call it is null again, so the next call starts a fresh document.
        Element old = current;
        current = element;
        try {
            super.serialize(bean, properties, property, type, propertyInfo, parent);
        } finally {
            current = old;
        }
    }

    private Element createElement(String name) {
        try {
            // createElement throws for names that are not XML names, such as "1st" or "a b".
            // XmlBeanLoader reads the entry key back.
            return document.createElement(name);
        } catch (DOMException ex) {
            Element element = document.createElement("entry");
            element.setAttribute("key", name);
            return element;
        }
    }

    @Override
    protected boolean isSerializeNull() {
        // A null property gets no element, so loading leaves that property as it is.
        return false;
    }

    @Override
    protected void serializeNull(String properties, String property, Type type) {
    }

    @Override
    protected void serializeValue(Object value, String properties, String property) {
        String s;
        if (value instanceof Enum) {
            s = getConfig().getEnumValue((Enum) value);
        } else if (value instanceof byte[]) {
            // A byte array is written as Base64 text, not as one child per byte.
            s = Base64.byteArrayToBase64((byte[]) value);
        } else {
            s = DataConvert.getValueString(value);
        }
        current.appendChild(document.createTextNode(s));
    }

    @Override
    protected void serializeThrowable(Throwable throwable, String properties, String property) {
        String message = throwable.getMessage();
        // Only the message is written, or toString() when the message is null.
        current.appendChild(document.createTextNode(message == null ? throwable.toString() : message));
    }

    @Override
    protected void serializeCollection(Collection collection, String properties, String property, Type elementType, PropertyInfo propertyInfo) throws Exception {
        for (Object item : collection) {
            if (item == null) {
                // A null item still gets an empty element, so the item count and positions are
                // kept.
                current.appendChild(document.createElement("element"));
            } else {
                serialize(item, properties, "element", elementType, propertyInfo, collection);
            }
        }
    }

    @Override
    protected boolean beginSerializeBean(Object bean, String properties, String property, Class realType, Type type, PropertyInfo propertyInfo) {
        return false;
    }

    @Override
    protected void endSerializeBean(Object bean, String properties, String property) {
    }

    @Override
    protected void betweenSerializeBean(Object bean, String properties, String property) {
    }
}
