package net.galnenia.commons.util.xml;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds objects from XML elements.
 * <ul>
 * <li>A "type" attribute names the class to build (see getClass); it must fit the declared
 * type.</li>
 * <li>Simple values (numbers, strings, dates, enums...) are read from the element text.</li>
 * <li>Arrays and collections get one item per child element, whatever its name; an array
 * element without child elements reads a comma separated text.</li>
 * <li>Maps get one entry per attribute and per child element, keyed by the name (an "entry"
 * element by its "key" attribute).</li>
 * <li>Other objects are created with their no-argument constructor; then each attribute and
 * each child element sets the property of its name (see initObject).</li>
 * </ul>
 * Texts pass through convertValue, which subclasses can extend (to decrypt values, for example).
 */
public abstract class XmlBeanLoader {

    /**
     * Removes the attribute from the element and returns its value ("" when it is missing), so
     * that it is not read again as a property.
     */
    public String removeAttribute(Element element, String name) {
        String value = element.getAttribute(name);
        // This changes the DOM: loading the same element again no longer sees the attribute.
        element.removeAttribute(name);
        return value;
    }

    /**
     * The value of the attribute ("" when missing) after convertValue.
     */
    public String getAttribute(Element element, String name) throws Exception {
        // DOM gives "" for a missing attribute.
        return convertValue(String.class, element.getAttribute(name));
    }

    /**
     * The text of the element (see XmlUtils.getElementValue) after convertValue.
     */
    public String getElementValue(Element element) throws Exception {
        return convertValue(String.class, XmlUtils.getElementValue(element));
    }

    /**
     * The class name given by the element's "type" attribute, which is removed.
     */
    public String getClassName(Element element) {
        return removeAttribute(element, "type");
    }

    /**
     * The class named by the element (see getClassName), or null when it names none.
     */
    public Class getClass(Element element) throws ClassNotFoundException {
        String className = getClassName(element);
        if (StringUtils.isEmpty(className)) {
            return null;
        }
        return BeanUtils.getClassForName(className);
    }

    public <T> T loadObject(Element element, Type type) throws Exception {
        return loadObject(element, type, (Object) null);
    }

    /**
     * Fills an existing object from the element.
     */
    public <T> T loadObject(Element element, Object obj) throws Exception {
        // obj must not be null; its runtime class is used as the type.
        return loadObject(element, obj.getClass(), obj);
    }

    /**
     * Builds an object of the type from the element, or fills obj when it is not null. Without
     * obj, the class named by the element is built when it fits the type.
     */
    public <T> T loadObject(Element element, Type type, Object obj) throws Exception {
        // Called even when obj is given, so the "type" attribute is always removed and never set
        // as a property.
        Class c = getClass(element);
        // A named class that does not fit is ignored. For a declared List, "java.util.LinkedList"
        // is used, but "java.lang.String" keeps List.
        if (obj == null && c != null && (type == null || BeanUtils.toClass(type).isAssignableFrom(c))) {
            type = c;
        }
        return loadObject0(element, type, obj);
    }

    /**
     * Builds or fills the object without looking at the element's type attribute.
     */
    @SuppressWarnings("unchecked")
    protected <T> T loadObject0(Element element, Type type, Object obj) throws Exception {
        if (type == null) {
            type = obj == null ? Object.class : obj.getClass();
        }
        Class c = BeanUtils.toClass(type);
        if (obj == null) {
            List<Element> children = getChildElements(element);
            // An untyped element with children or attributes becomes a Map<String, Object>; a
            // text-only element stays a simple value.
            if (c == Object.class && (!children.isEmpty() || element.getAttributes().getLength() > 0)) {
                type = BeanUtils.getMapType(String.class, Object.class);
                c = Map.class;
            }
            if (c.isArray()) {
                if (children.isEmpty()) {
                    // An array element without children converts its text, e.g. "1,2,3" for int[].
                    return (T) convertValue(c, XmlUtils.getElementValue(element));
                }
                Type elementType = BeanUtils.getArrayElementType(type);
                Object array = Array.newInstance(BeanUtils.toClass(elementType), children.size());
                for (int i = 0; i < children.size(); i++) {
                    // loadObject rather than loadObject0, so each child's own "type" attribute
                    // applies.
                    Array.set(array, i, loadObject(children.get(i), elementType));
                }
                return (T) array;
            } else if (Collection.class.isAssignableFrom(c)) {
                obj = CollectionUtils.createCollection(type, children.size());
            } else if (Map.class.isAssignableFrom(c)) {
                obj = CollectionUtils.createMap(c);
            } else if (c == Object.class || DataConvert.isBaseType(c)) {
                return (T) convertValue(c, XmlUtils.getElementValue(element));
            } else {
                // A private no-argument constructor also works. A class without one throws
                // NoSuchMethodException.
                Constructor constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                obj = constructor.newInstance();
            }
        }

        // A collection passed in by the caller keeps its items; loaded items are appended.
        if (obj instanceof Collection) {
            Type elementType = BeanUtils.getCollectionElementType(type);
            for (Element child : getChildElements(element)) {
                ((Collection) obj).add(loadObject(child, elementType));
            }
        } else if (obj instanceof Map) {
            Type valueType = BeanUtils.getMapValueType(type);
            // A raw Map gives no value type, so values are read as Object.
            if (valueType == null) {
                valueType = Object.class;
            }
            Map map = (Map) obj;
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                // The "type" attribute was already removed, so it does not become an entry.
                map.put(attribute.getNodeName(), convertValue(BeanUtils.toClass(valueType), attribute.getNodeValue()));
            }
            for (Element child : getChildElements(element)) {
                // XmlBeanSerializer writes a key that is no XML name as <entry key="...">
                String key = "entry".equals(child.getNodeName()) && child.hasAttribute("key") ? removeAttribute(child, "key") : child.getNodeName();
                map.put(key, loadObject(child, valueType));
            }
        } else {
            initObject(element, obj, type);
        }
        return (T) obj;
    }

    /**
     * Sets the properties of the object: each attribute sets the property of its name from its
     * text, and each child element sets the property of its name to the object loaded from it. A
     * property without setter is filled in place when its getter gives an object. Names that are
     * not properties are skipped.
     */
    protected void initObject(Element element, Object obj, Type type) throws Exception {
        // The runtime class is used, so properties of a subclass are found when the declared type
        // is a supertype.
        if (BeanUtils.toClass(type) != obj.getClass()) {
            type = obj.getClass();
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            PropertyInfo property = getProperty(type, attribute.getNodeName());
            if (property != null && property.isWritable()) {
                property.set(obj, convertValue(property.getType(), attribute.getNodeValue()));
            }
        }
        for (Element child : getChildElements(element)) {
            PropertyInfo property = getProperty(type, child.getNodeName());
            if (property == null) {
                continue;
            }
            if (property.isWritable()) {
                // getGType keeps generic arguments, so a List<Foo> property loads its items as
                // Foo.
                property.set(obj, loadObject(child, property.getGType()));
            } else if (property.getGetter() != null) {
                Object value = property.get(obj);
                // A read-only property whose getter returns null is skipped.
                if (value != null) {
                    loadObject(child, property.getGType(), value);
                }
            }
        }
    }

    /**
     * Converts a text of the XML to the type.
     */
    public <T> T convertValue(Class<T> type, String value) throws Exception {
        return DataConvert.convertValue(type, value);
    }

    private static PropertyInfo getProperty(Type type, String name) {
        try {
            return BeanUtils.getProperty(type, name);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    private static List<Element> getChildElements(Element element) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        int n = nodes.getLength();
        for (int i = 0; i < n; i++) {
            Node node = nodes.item(i);
            // Text, comment and other non-element nodes are skipped.
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
