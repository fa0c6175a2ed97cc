/*
 * Converts a DOM element into a Java value, guided by the XSD types found in the Schemas
 * collection: simple types become converted scalars, enums or QNames, and complex types become
 * beans, maps, arrays or collections. Each parse call resolves href references and xsi:nil,
 * unwraps link and simple types, then dispatches to parseBaseType, parseArray or parseComplexType,
 * which recurse into parse for every child element. The instance shares the schemas field, which
 * must be set before parsing and is swapped for an extended set when an inline xs:schema appears,
 * the hrefs map filled through addHref before parsing, and a lazily built XsdParser.
 */
package net.galnenia.nest.ws.xsd;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Enumerated;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.Tuple3;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XsdBeanParser {

    private Schemas schemas;
    private XsdParser xsdParser;
    /**
     * Maps an id, without its leading '#', to the element that href references with that id
     * resolve to; stays null until the first addHref.
     */
    private Map<String, Element> hrefs;

    public Schemas getSchemas() {
        return schemas;
    }

    public void setSchemas(Schemas schemas) {
        this.schemas = schemas;
    }

    /**
     * Registers a target for href="#id" references; a second call with the same id replaces the
     * earlier element.
     */
    public void addHref(String id, Element element) {
        if (hrefs == null) {
            hrefs = new HashMap<>();
        }
        hrefs.put(id, element);
    }

    public Object parse(Element element, Type type) throws Exception {
        return parse(element, type, null);
    }

    /**
     * The XSD type comes from the global element declaration matching the element's namespace and
     * local name; an undeclared element is parsed as ComplexType.ANY.
     */
    public Object parse(Element element, Type type, Object instance) throws Exception {
        XsdElement xsdELement = getXsdELement(element);
        return parse(element, xsdELement == null ? ComplexType.ANY : xsdELement.getType(), type, instance);
    }

    public Object parse(Element element, XsdType type, Type beanType) throws Exception {
        return parse(element, type, beanType, null);
    }

    public Object parse(Element element, XsdType type, Type beanType, Object instance) throws Exception {
        // A reference such as href="#a1" is replaced by the element registered under "a1"; an
        // unknown id or any value not starting with '#' leaves the element as it is.
        String href = element.getAttribute("href");
        if (href != null && href.startsWith("#")) {
            Element linked = hrefs == null ? null : hrefs.get(href.substring(1));
            if (linked != null) {
                element = linked;
            }
        }

        // Checked after href resolution, so xsi:nil="true" on the referenced element is what
        // yields null.
        if ("true".equals(element.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
            return null;
        }
        Class<?> clazz = BeanUtils.toClass(beanType);
        // A link is unwrapped before the simple-type step, so a link that points to a simple type
        // still reaches its base type.
        if (type instanceof XsdLinkType) {
            type = ((XsdLinkType) type).getRealType();
        }
        if (type instanceof SimpleType) {
            type = ((SimpleType) type).getBase();
        }

        if (type instanceof XsdBaseType) {
            return parseBaseType(element, type, clazz);
        }

        if (type instanceof ComplexType) {
            ComplexType complexType = (ComplexType) type;
            // A collection or array target is filled from the repeated item element, whatever
            // fields the complex type declares.
            if (clazz.isArray() || Collection.class.isAssignableFrom(clazz)) {
                return parseArray(element, complexType, beanType, clazz, instance);
            }

            // An untyped target for a non-mixed type with an item pattern becomes a List when the
            // item is an element or a choice list, or an any whose configured item type is found;
            // otherwise it falls through to map parsing.
            if (clazz == Object.class && !complexType.isMixed()) {
                XsdElementBase item = complexType.getArrayItemElement();
                if (item != null) {
                    boolean asArray = false;
                    if (item instanceof XsdElement) {
                        asArray = true;
                    } else if (item instanceof XsdAny) {
                        asArray = getArrayItemType(complexType) != null;
                    } else if (item instanceof XsdElementList) {
                        asArray = true;
                    }
                    if (asArray) {
                        return parseArray(element, complexType, List.class, List.class, instance);
                    }
                }
            }

            return parseComplexType(element, complexType, beanType, clazz, instance);
        }
        // Any other XsdType kind gives null.
        return null;
    }

    private Object parseBaseType(Element element, XsdType type, Class<?> clazz) {
        String value = XmlUtils.getElementValue(element);
        return parseBaseType(value, type, element, clazz);
    }

    /**
     * Converts a lexical value in up to three steps: the base XSD type turns the text into its
     * value, an enum target maps it, then DataConvert converts to the requested class.
     */
    private Object parseBaseType(String value, XsdType type, Element element, Class<?> clazz) {
        // QName prefixes are resolved against the element's namespace context; empty text gives
        // null instead of a QName.
        if (clazz == QName.class) {
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            return XmlUtils.getQName(value, element);
        }

        if (type instanceof SimpleType) {
            type = ((SimpleType) type).getBaseType();
        }
        Object value1 = type instanceof XsdBaseType ? ((XsdBaseType) type).getValue(value, element) : value;
        // An enum with a registered Enumerated mapping is looked up directly; otherwise the value
        // is first converted to the enum's configured value type so the final conversion can match
        // it.
        if (clazz.isEnum()) {
            Enumerated<Enum<?>> enumValue = XsdSerializeConfig.getEnumerated((Class) clazz);
            if (enumValue != null) {
                return enumValue.getEnumValue(value1);
            } else {
                Class<?> et = XsdSerializeConfig.getEnumValueType((Class<? extends Enum>) clazz);
                if (et != null) {
                    value1 = DataConvert.convertType(et, value1);
                }
            }
        }
        return DataConvert.convertType(clazz, value1);
    }

    /**
     * Builds or fills a bean or map from a complex element; mtype stays null in bean mode, where
     * members are found as properties, and holds the value type in map mode, where members are
     * stored as map entries.
     */
    private Object parseComplexType(Element element, ComplexType complexType, Type beanType, Class<?> clazz, Object instance) throws Exception {
        // A scalar or QName target ignores the structure and reads only the element's text.
        if (DataConvert.isBaseType(clazz) || clazz == QName.class) {
            return parseBaseType(element, complexType, clazz);
        }
        Type mtype = null;
        // A supplied instance is filled in place; the local mtype stays null then, so it is
        // handled in bean mode.
        if (instance == null) {
            if (clazz == Object.class) {
                instance = new HashMap<>();
                mtype = Object.class;
            } else if (Map.class.isAssignableFrom(clazz)) {
                instance = CollectionUtils.createMap((Class<? extends Map>) clazz);
                mtype = BeanUtils.getMapValueType(beanType);
            } else {
                // A bean target needs an accessible no-argument constructor.
                instance = clazz.newInstance();
            }
        }
        parseAttributes(element, complexType, beanType, clazz, mtype, instance);
        parseElements(element, complexType, beanType, clazz, mtype, instance);

        // Only beans receive the element's text, through the "##content" property.
        if (mtype == null) {
            parseContent(element, complexType, beanType, instance);
        } else if (clazz == Object.class && instance instanceof Map && ((HashMap<?, ?>) instance).isEmpty()) {
            instance = parseBaseType(element, complexType, String.class);
        }

        return instance;
    }

    /**
     * valueClazz is the class of map values in map mode; left null, parseAttribute resolves each
     * property's own type instead.
     */
    private void parseAttributes(Element element, ComplexType complexType, Type beanType, Class<?> clazz, Type mtype, Object instance) throws Exception {
        NamedNodeMap attributes = element.getAttributes();
        int count = attributes.getLength();
        if (count > 0) {
            Class<?> valueClazz = null;
            if (mtype != null) {
                valueClazz = BeanUtils.toClass(mtype);
            }
            for (int index = 0; index < count; index++) {
                Node attr = attributes.item(index);
                if (attr instanceof Attr) {
                    parseAttribute((Attr) attr, complexType, element, beanType, clazz, valueClazz, instance);
                }
            }
        }
    }


    private void parseAttribute(Attr attr, ComplexType complexType, Element element, Type beanType, Class<?> clazz, Class<?> ptype, Object instance) throws Exception {

        // Namespace declarations are never data.
        if ("xmlns".equals(attr.getPrefix()) || "xmlns".equals(attr.getName())) return;

        String ns = attr.getNamespaceURI();
        // xsi, SOAP encoding and SOAP envelope attributes control parsing or transport and are not
        // mapped to members.
        if (!StringUtils.isEmpty(ns) && ("http://www.w3.org/2001/XMLSchema-instance".equals(ns)
                || "http://schemas.xmlsoap.org/soap/encoding/".equals(ns)
                || "http://schemas.xmlsoap.org/soap/envelope/".equals(ns))) {
            return;
        }

        String name = attr.getLocalName();
        PropertyInfo pi = null;
        // In bean mode the configured mapping wins over a bean property of the same name; an
        // attribute with no writable property is dropped.
        if (ptype == null) {
            pi = XsdSerializeConfig.getProperty(clazz, name);
            if (pi == null) {
                try {
                    pi = BeanUtils.getProperty(beanType, name);
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (pi == null || !pi.isWritable()) return;
            ptype = pi.getType();
        }

        XsdAttribute xsdAttribute = complexType.getAttribute(name);
        // Undeclared attributes are dropped unless the type allows anyAttribute, in which case the
        // global declaration is tried and plain string is the last resort.
        if (xsdAttribute == null && !complexType.isAnyAttribute()) {
            return;
        }
        if (xsdAttribute == null) {
            xsdAttribute = getXsdAttribute(attr);
        }
        net.galnenia.nest.ws.xsd.XsdType atype;
        if (xsdAttribute != null) {
            atype = xsdAttribute.getType();
        } else {
            atype = XsdBaseType.string;
        }
        Object obj = parseBaseType(attr.getValue(), atype, element, ptype);
        if (pi != null) {
            pi.set(instance, obj);
        } else {
            ((Map<String, Object>) instance).put(name, obj);
        }
    }


    /**
     * Text content is skipped when empty and is only stored when the bean exposes a writable
     * "##content" property, converted to that property's type.
     */
    private void parseContent(Element element, ComplexType complexType, Type beanType, Object instance) throws Exception {
        String content = XmlUtils.getElementValue(element);
        if (StringUtils.isEmpty(content)) return;
        PropertyInfo pi = XsdSerializeConfig.getProperty(beanType, "##content");
        if (pi != null && pi.isWritable()) {
            Object obj = parseBaseType(content, complexType, element, pi.getType());
            pi.set(instance, obj);
        }
    }

    /**
     * Works in two passes: the first hands each child to parseElement, which sets single values at
     * once and defers repeated elements into cols with one entry per name or choice group, and the
     * second gathers every matching child for each deferred entry and sets the whole array or
     * collection.
     */
    private void parseElements(Element element, ComplexType complexType, Type beanType, Class<?> clazz, Type mtype, Object instance) throws Exception {

        List<Tuple3<String, XsdElementBase, PropertyInfo>> cols = new ArrayList<>();
        XmlUtils.eachChildElement(element, tag -> {
            parseElement(tag, complexType, beanType, clazz, mtype, instance, cols);
        });

        for (Tuple3<String, XsdElementBase, PropertyInfo> el : cols) {
            String name = el.getE1();
            XsdElementBase choice = el.getE2();

            XsdType xsdType = null;
            XsdElementList chList = null;
            // A null declaration comes from a map-mode entry of an undeclared-by-choice element
            // and is parsed as ComplexType.ANY.
            if (choice instanceof XsdElement) {
                xsdType = ((XsdElement) choice).getType();
            } else if (choice instanceof XsdElementList) {
                chList = (XsdElementList) choice;
            } else if (choice == null) {
                xsdType = ComplexType.ANY;
            }

            final XsdElementList elList = chList;
            PropertyInfo pi = el.getE3();

            List<Element> elements = new ArrayList<>();
            // A choice entry collects children named by any of its members, in document order; a
            // named entry collects only children with that local name.
            XmlUtils.eachChildElement(element, tag -> {
                if (elList != null) {
                    if (elList.getElement(tag.getLocalName()) != null) {
                        elements.add(tag);
                    }
                } else {
                    if (name.equals(tag.getLocalName())) {
                        elements.add(tag);
                    }
                }
            });
            Object val = null;
            // A choice property annotated with XmlElements maps each member to its own Java type;
            // when that gives null the generic array parsing runs instead.
            if (elList != null && pi != null) {
                XmlElements xmlElements = pi.getAnnotation(XmlElements.class);
                if (xmlElements != null) {
                    val = parseChoice(elList, elements, pi.getType(), xmlElements);
                }
            }

            if (val == null) {
                // In map mode the map's value type drives the collection's element type.
                val = parseArray(elements, xsdType, elList,
                        pi == null ? mtype : pi.getGType(),
                        pi == null ? BeanUtils.toClass(mtype) : pi.getType(),
                        null
                );
            }

            if (pi != null) {
                pi.set(instance, val);
            } else {
                ((Map<String, Object>) instance).put(name, val);
            }
        }
    }

    /**
     * Needs schemas to be set; the lookup is by namespace URI plus local name.
     */
    public XsdElement getXsdELement(Element element) throws Exception {
        String ns = element.getNamespaceURI();
        String name = element.getLocalName();
        return schemas.getXsdElement(ns, name);
    }

    public XsdAttribute getXsdAttribute(Attr attr) throws Exception {
        String ns = attr.getNamespaceURI();
        String name = attr.getLocalName();
        return schemas.getXsdAttribute(ns, name);
    }

    /**
     * Handles one child in the first pass of parseElements; a repeated child whose target is a
     * collection or array is only recorded in cols, while any other is parsed and set immediately.
     */
    private void parseElement(Element element, ComplexType complexType, Type beanType, Class<?> clazz, Type mtype, Object instance, List<Tuple3<String, XsdElementBase, PropertyInfo>> cols) throws Exception {
        String name = element.getLocalName();
        // Children in the XML Schema namespace are never data: an inline xs:schema extends the
        // known schemas and any other such element is ignored.
        if ("http://www.w3.org/2001/XMLSchema".equals(element.getNamespaceURI())) {
            if ("schema".equals(name)) {
                parseSchema(element);
            }
            return;
        }
        // A name already deferred is skipped, since the second pass reads every occurrence; a
        // non-deferred name that repeats is set again each time, so the last occurrence wins.
        for (Tuple3<String, XsdElementBase, PropertyInfo> exists : cols) {
            if (name.equals(exists.getE1())) return;
        }

        XsdElement xsdElement = complexType.getElement(name);
        // Elements the type does not declare are dropped unless it allows anyElement, in which
        // case the global declaration is used and may still be null.
        if (xsdElement == null) {
            if (!complexType.isAnyElement()) return;
            xsdElement = getXsdELement(element);
        }


        XsdElementList choice = complexType.getChoice(name);
        // Only one cols entry is kept per choice group, so later members of the same group are
        // skipped here.
        if (choice != null) {
            for (Tuple3<String, XsdElementBase, PropertyInfo> exists : cols) {
                if (exists.getE2() == choice) return;
            }
        }

        PropertyInfo pi = null;
        if (mtype == null) {
            pi = XsdSerializeConfig.getProperty(clazz, name);
            if (pi == null) {
                try {
                    pi = BeanUtils.getProperty(beanType, name);
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (xsdElement != null) {
                // For an unbounded element "item" with no matching property, "items" and then
                // "itemList" are tried, but not when the name already ends in "s" or "List".
                if (xsdElement.getMaxOccurs() < 0 && pi == null && !name.endsWith("s") && !name.endsWith("List")) {
                    try {
                        pi = BeanUtils.getProperty(clazz, name + "s");
                    } catch (NoSuchMethodException ignored) {
                    }

                    if (pi == null) {
                        try {
                            pi = BeanUtils.getProperty(clazz, name + "List");
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                }
                if (pi == null || !pi.isWritable()) return;
                Class<?> ptype = pi.getType();
                // A collection property is deferred when the element itself is unbounded, or when
                // its choice group is unbounded, in which case the entry carries the group and a
                // null name.
                if (Collection.class.isAssignableFrom(ptype) || ptype.isArray()) {
                    if (xsdElement.getMaxOccurs() < 0) {
                        cols.add(new Tuple3<>(name, xsdElement, pi));
                        return;
                    }
                    if (choice != null && choice.getMaxOccurs() < 0) {
                        cols.add(new Tuple3<>(null, choice, pi));
                        return;
                    }
                }
            } else {
                if (pi == null || !pi.isWritable()) return;
            }
            // From here mtype is the property's generic type, which is the target type for the
            // recursive parse.
            mtype = pi.getGType();
        } else {
            // In map mode an unbounded element is deferred when map values are Object, collections
            // or arrays, so all its occurrences end up in one entry.
            if (xsdElement != null && xsdElement.getMaxOccurs() < 0) {
                Class<?> cls = BeanUtils.toClass(mtype);
                if (cls == Object.class || Collection.class.isAssignableFrom(cls) || cls.isArray()) {
                    cols.add(new Tuple3<>(name, xsdElement, null));
                    return;
                }
            }
        }

        Object obj = null;
        if (xsdElement == null) {
            // An undeclared child with an untyped target is parsed as a Map.
            if (mtype == Object.class) {
                mtype = Map.class;
            }
        } else {
            if (pi != null) {
                // An XmlElements annotation either drives parseChoice over the child's own
                // children, when its type is a choice, or picks the Java type from the annotation
                // entry whose name matches the element.
                XmlElements xmlElements = pi.getAnnotation(XmlElements.class);
                if (xmlElements != null) {
                    XsdType et = xsdElement.getType();
                    if (et instanceof ComplexType && ((ComplexType) et).isChoice()) {
                        List<Element> elements = new ArrayList<>();
                        XmlUtils.eachChildElement(element, elements::add);
                        obj = parseChoice(((ComplexType) et).getChoice(), elements, mtype, xmlElements);
                    } else {
                        for (XmlElement xmlElement : xmlElements.value()) {
                            if (xsdElement.getName().equals(xmlElement.name())) {
                                mtype = xmlElement.type();
                                break;
                            }
                        }
                    }
                }
            }
        }
        // A choice that matched nothing leaves obj null, so the child goes through the generic
        // parse instead.
        if (obj == null) {
            obj = parse(element, xsdElement == null ? ComplexType.ANY : xsdElement.getType(), mtype);
        }

        if (pi != null) {
            pi.set(instance, obj);
        } else {
            ((Map<String, Object>) instance).put(name, obj);
        }
    }

    /**
     * Parses choice members using the Java types declared in the XmlElements annotation; an
     * unbounded group yields an ArrayList for Object or array targets or a created collection, and
     * a bounded group returns the first matched value.
     */
    private Object parseChoice(XsdElementList xsdElementList, List<Element> elements, Type beanType, XmlElements xmlElements) throws Exception {
        Collection<Object> collection = null;
        Class<?> clazz = BeanUtils.toClass(beanType);

        if (xsdElementList.getMaxOccurs() < 0) {
            if (clazz == Object.class || clazz.isArray()) {
                collection = new ArrayList<>();
            } else if (Collection.class.isAssignableFrom(clazz)) {
                collection = CollectionUtils.createCollection(clazz);
            }
        }

        for (Element element : elements) {
            for (XmlElement xmlElement : xmlElements.value()) {
                // Children with no matching annotation entry, or whose name the choice does not
                // declare, are skipped.
                if (element.getLocalName().equals(xmlElement.name())) {
                    XsdElement xsdElement = xsdElementList.getElement(element.getLocalName());
                    if (xsdElement != null) {
                        Object val = parse(element, xsdElement.getType(), xmlElement.type());
                        if (collection == null) return val;
                        collection.add(val);
                    }
                    break;
                }
            }
        }

        // Array targets are copied from the list, so three matched children give an array of
        // length 3 filled at indexes 0, 1 and 2.
        if (collection != null && clazz.isArray()) {
            Object array = Array.newInstance(clazz.getComponentType(), collection.size());
            int i = 0;
            for (Object o : collection) {
                Array.set(array, i++, o);
            }
            return array;
        }
        return collection;
    }


    /**
     * Finds the repeated item pattern of an array-like complex type and parses every child element
     * with it; no item pattern or no resolvable item type gives null.
     */
    private Object parseArray(Element element, ComplexType complexType, Type beanType, Class<?> clazz, Object instance) throws Exception {
        XsdElementBase item = complexType.getArrayItemElement();
        if (item == null) return null;

        XsdType type = null;
        XsdElementList chList = null;
        if (item instanceof XsdElement) {
            XsdElement xsdElement = (XsdElement) item;
            type = xsdElement.getType();
        } else if (item instanceof XsdAny) {
            type = getArrayItemType(complexType);
        } else if (item instanceof XsdElementList) {
            chList = (XsdElementList) item;
        }
        if (type == null && chList == null) return null;
        List<Element> elements = new ArrayList<>();
        XmlUtils.eachChildElement(element, elements::add);
        return parseArray(elements, type, chList, beanType, clazz, instance);
    }

    /**
     * Fills an array sized to the element count, or a collection created for clazz; a supplied
     * instance is filled instead, and its element type comes from beanType.
     */
    private Object parseArray(List<Element> elements, XsdType xsdType, XsdElementList chList, Type beanType, Class<?> clazz, Object instance) throws Exception {
        Collection<Object> collection = null;
        Object array = null;
        Type mtype;
        if (clazz.isArray()) {
            mtype = BeanUtils.getArrayElementType(beanType);
            if (instance == null) {
                // Three children give a new array of length 3, set at i = 0, 1 and 2 in document
                // order.
                array = Array.newInstance(clazz.getComponentType(), elements.size());
            } else {
                array = instance;
            }
        } else {
            mtype = BeanUtils.getCollectionElementType(beanType);
            if (instance == null) {
                collection = CollectionUtils.createCollection(clazz);
            } else {
                collection = (Collection<Object>) instance;
            }
        }

        int i = 0;
        for (Element element : elements) {
            XsdType atype = xsdType;
            if (atype == null && chList != null) {
                XsdElement xsdElement = chList.getElement(element.getLocalName());
                // With a choice list, reading stops at the first child that is not a member; later
                // children are not read and any remaining array slots keep their defaults.
                if (xsdElement == null) break;
                atype = xsdElement.getType();
            }
            Object obj = parse(element, atype, mtype);
            if (collection != null) {
                collection.add(obj);
            } else {
                Array.set(array, i++, obj);
            }
        }
        if (collection != null) {
            return collection;
        }
        return array;
    }

    private XsdType getArrayItemType(ComplexType complexType) {
        return XsdSerializeConfig.getArrayItemType(complexType, schemas);
    }

    /**
     * On the first inline schema an XsdParser is created, seeded with every schema known so far,
     * and its collection replaces the schemas field, so later lookups see both the earlier and the
     * inline definitions.
     */
    private void parseSchema(Element element) {
        if (xsdParser == null) {
            xsdParser = new XsdParser();
            for (Schema schema : schemas.getSchemas()) {
                xsdParser.getSchemas().add(schema);
            }
            schemas = xsdParser.getSchemas();
        }
        xsdParser.parseSchema(element);
    }
}
