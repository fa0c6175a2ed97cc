/*
 * Writes a Java value (bean, Map, collection, array, enum, QName or plain value) into a DOM
 * element, following XSD type definitions. The public serialize method first unwraps link and
 * simple types and, in encoded mode, adds xsi:type. It then writes base types as text, collections
 * or arrays as repeated item elements, and other complex values as attributes, then text content,
 * then child elements. Each child goes through the private six-argument serialize, which creates
 * the child element and calls the public method again. Both serialize methods save the shared
 * schema field and put it back when they finish, so getNamespace resolves names against the schema
 * of the type being written.
 */
package net.galnenia.nest.ws.xsd;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Enumerated;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class XsdBeanSerializer {
    /**
     * Looks up a schema by namespace URI. It must be set before serializing any type whose
     * namespace is neither empty nor the XSD namespace.
     */
    private Schemas schemas;
    /** 当前命名空间对应的Schema */
    private Schema schema;
    /**
     * When true, every node whose type has both a namespace and a name gets an xsi:type attribute.
     */
    private boolean encoded;
    /** http://www.w3.org/2001/XMLSchema-instance */
    private String xsiPrefix;

    public Schemas getSchemas() {
        return schemas;
    }

    public void setSchemas(Schemas schemas) {
        this.schemas = schemas;
    }

    public boolean isEncoded() {
        return encoded;
    }

    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }

    /**
     * Finds or declares the instance-namespace prefix on the first call and caches it. Later calls
     * return the cached prefix, whatever root they are given.
     */
    public String getXsiPrefix(Element root) {
        if (xsiPrefix == null)
            xsiPrefix = XmlUtils.getAndCreateNamespacePrefix("http://www.w3.org/2001/XMLSchema-instance", root);
        return xsiPrefix;
    }


    /**
     * A null value becomes xsi:nil="true" on the element and adds no content, so required nillable
     * elements with no value still appear.
     */
    public void serialize(Object o, XsdType type, Element root) throws Exception {
        if (o == null) {
            XmlUtils.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil", "true", root);
            return;
        }

        Class<?> c = o.getClass();

        // Link types are unwrapped first, so the namespace test and the type-kind checks below see
        // the real type.
        if (type instanceof XsdLinkType) {
            type = ((XsdLinkType) type).getRealType();
        }

        // Saved here and restored at the end, so a schema switch made for this node does not carry
        // over to its sibling nodes.
        Schema oschema = schema;
        String ns = type.getTargetNamespace();
        // Built-in XSD types, types without a namespace and namespaces with no registered schema
        // all keep the current schema.
        if (!StringUtils.isEmpty(ns) && !"http://www.w3.org/2001/XMLSchema".equals(ns)) {
            Schema schema2 = schemas.getSchema(ns);
            if (schema2 != null)
                schema = schema2;
        }

        // This runs after the schema switch. A simple type from namespace T therefore selects T's
        // schema, while xsi:type names its base type.
        if (type instanceof SimpleType) {
            type = ((SimpleType) type).getBaseType();
        }

        if (encoded) {
            String typesNs = type.getTargetNamespace();
            String typeName = type.getName();

            // Anonymous types, and types without a namespace, get no xsi:type attribute.
            if (!StringUtils.isEmpty(typesNs) && !StringUtils.isEmpty(typeName)) {
                String prefix = XmlUtils.getAndCreateNamespacePrefix(typesNs, root);
                String typeName2 = prefix + ":" + typeName;
                String xsiPrefix = getXsiPrefix(root);
                // The prefix is set on the attribute explicitly, and the value is written as
                // prefix and name, for example "tns:Address".
                Attr typeAttr = root.getOwnerDocument().createAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
                typeAttr.setPrefix(xsiPrefix);
                typeAttr.setValue(typeName2);
                root.setAttributeNode(typeAttr);
            }
        }

        // A type that is neither a base type nor a complex type writes nothing beyond the xsi
        // attributes above.
        if (type instanceof XsdBaseType) {
            serializeBaseType(o, type, root);
        } else if (type instanceof ComplexType) {
            ComplexType ctype = (ComplexType) type;

            // Collections and arrays are written as repeated item elements, not read as bean
            // properties.
            if (o instanceof Collection || c.isArray()) {
                serializeArray(o, ctype, root);
            } else {
                serializeComplexType(o, ctype, root);
            }
        }

        schema = oschema;
    }

    /**
     * A null string value appends no text node, so the element stays empty.
     */
    private void serializeBaseType(Object item, XsdType itemType, Element root) {
        String value = getBaseTypeValue(item, itemType, root);
        if (value == null)
            return;
        root.appendChild(root.getOwnerDocument().createTextNode(value));
    }

    /**
     * Values that DataConvert treats as base types get only text content. Other values get
     * attributes, then text, then child elements, so in mixed types the text comes before the
     * children.
     */
    private void serializeComplexType(Object o, ComplexType type, Element root) throws Exception {
        if (!DataConvert.isBaseType(o.getClass()))
            serializeAttributes(o, type, root);
        serializeContent(o, type, root);
        if (!DataConvert.isBaseType(o.getClass()))
            serializeElements(o, type, root);
    }

    private void serializeAttributes(Object o, ComplexType type, Element root) throws Exception {
        List<XsdAttribute> atts = type.getAllAttributes();
        if (atts == null)
            return;

        for (XsdAttribute att : atts) {
            serializeAttribute(o, att, root);
        }
    }

    private void serializeAttribute(Object o, XsdAttribute att, Element root) throws Exception {
        // A prohibited attribute is never written, even if the object holds a value for it.
        if (att.getUse() == XsdUse.prohibited)
            return;

        Class<?> c = o.getClass();
        String name = att.getName();

        Object value = null;
        // A Map is read by attribute name. A bean is read through the property configured in
        // XsdSerializeConfig, or else through the bean property of the same name. If neither
        // property exists, the value is null.
        if (o instanceof Map) {
            value = ((Map) o).get(name);
        } else {
            PropertyInfo pi = XsdSerializeConfig.getProperty(c, name);
            if (pi == null) {
                try {
                    pi = BeanUtils.getProperty(c, name);
                } catch (NoSuchMethodException e) {
                    // do nothing
                }
            }
            if (pi != null)
                value = pi.get(o);
        }

        String svalue = getBaseTypeValue(value, att.getType(), root);
        // A required attribute with no value is written as an empty string. A missing optional
        // attribute is left out.
        if (svalue == null && att.getUse() == XsdUse.required)
            svalue = "";

        if (svalue == null)
            return;

        // An empty namespace here means the attribute is written without a namespace.
        String ns = getNamespace(att, schema.getAttributeFormDefault());

        if (StringUtils.isEmpty(ns)) {
            root.setAttribute(name, svalue);
        } else {
            XmlUtils.setAttributeNS(ns, name, svalue, root);
        }
    }

    private void serializeContent(Object o, ComplexType type, Element root) throws Exception {
        // Text content is written only when the type declares no element particles or is mixed.
        if (type.getElements() != null && !type.isTypeMixed())
            return;

        // A base value becomes the text itself. A Map has no text content. A bean supplies its
        // text through the property configured under "##content".
        if (DataConvert.isBaseType(o)) {
            serializeBaseType(o, type, root);
        } else if (o instanceof Map) {
            // do nothing
        } else {
            PropertyInfo pi = XsdSerializeConfig.getProperty(o.getClass(), "##content");
            if (pi != null) {
                Object value = pi.get(o);

                if (value != null) {
                    serializeBaseType(value, type, root);
                }
            }
        }
    }

    private void serializeElements(Object o, ComplexType type, Element root) throws Exception {
        List<XsdElementBase> els = type.getAllElements();
        if (els == null)
            return;

        // Only the last wildcard in the list is kept. It is handled after all named particles, so
        // wildcard children come after declared ones.
        XsdAny anyEl = null;

        for (XsdElementBase el : els) {
            if (el instanceof XsdElement) {
                serializeElement(o, (XsdElement) el, root);
            } else if (el instanceof XsdAny) {
                anyEl = (XsdAny) el;
            } else if (el instanceof XsdElementList) {
                // Choice groups are filled only from beans, because the branch is picked from an
                // @XmlElements annotation.
                if (o instanceof Map)
                    continue;
                XsdElementList el2 = (XsdElementList) el;
                if (el2.isChoice()) {
                    // The first choice member with a configured property that carries @XmlElements
                    // decides the branch. The loop stops there even when that property is null.
                    for (XsdElement elc : el2.getChoiceElements()) {
                        PropertyInfo pi = XsdSerializeConfig.getProperty(o.getClass(), elc.getName());
                        if (pi == null)
                            continue;
                        XmlElements xes = pi.getAnnotation(XmlElements.class);
                        if (xes == null)
                            continue;
                        Object value = pi.get(o);
                        if (value != null)
                            serializeChoice(value, el2, root, xes);
                        break;
                    }
                }
            }
        }

        if (anyEl != null) {
            // Wildcard content is taken only from Maps; for a bean nothing more is written.
            if (!(o instanceof Map))
                return;

            String ns = anyEl.getNamespace();

            if (!StringUtils.isEmpty(ns)) {
                // ##targetNamespace and ##any map to the schema's target namespace when
                // elementFormDefault is qualified, and to no namespace otherwise. ##local maps to
                // no namespace. ##other writes nothing. Any other value is used as the namespace
                // as it stands.
                switch (ns) {
                    case "##targetNamespace":
                    case "##any":
                        if (schema.getElementFormDefault() == XsdForm.qualified) {
                            ns = schema.getTargetNamespace();
                        } else {
                            ns = null;
                        }
                        break;
                    case "##local":
                        ns = null;
                        break;
                    case "##other":
                        return;
                    default:
                    }
            }

            Map m = (Map) o;
            // Keys must be Strings. Each non-null entry whose key is not a declared element
            // becomes a child of type ANY named after the key. For example, {name: "a", extra: 5}
            // with only "name" declared writes "name" through serializeElement and "extra" here.
            for (Map.Entry<?, ?> e : (Set<Map.Entry<?, ?>>) m.entrySet()) {
                String key = (String) e.getKey();
                Object value = e.getValue();

                if (value == null)
                    continue;

                if (type.getElement(key) != null)
                    continue;

                serialize(value, ComplexType.ANY, ns, key, root, false);
            }
        }
    }

    /**
     * With no namespace a plain unqualified element is created. Otherwise XmlUtils creates it in
     * that namespace.
     */
    private Element appendElement(String ns, String name, Element root) {
        Element element;

        if (StringUtils.isEmpty(ns)) {
            element = root.getOwnerDocument().createElement(name);
            root.appendChild(element);
        } else {
            element = XmlUtils.appendElementNS(ns, name, root);
        }

        return element;
    }

    /**
     * Finds the property value for one named element and writes it as one child, a list of
     * same-named children, or a choice wrapper.
     */
    private void serializeElement(Object o, XsdElement element, Element root) throws Exception {
        Class<?> c = o.getClass();
        String name = element.getName();

        Object value = null;
        PropertyInfo pi = null;

        if (o instanceof Map) {
            value = ((Map) o).get(name);
        } else {
            pi = XsdSerializeConfig.getProperty(c, name);

            if (pi == null) {
                try {
                    pi = BeanUtils.getProperty(c, name);
                } catch (NoSuchMethodException e) {
                    // do nothing
                }
            }

            // For unbounded elements the lookup also tries plural property names. An element named
            // "item" falls back to property "items", then "itemList". Names that already end in
            // "s" or "List" are not tried again.
            if (pi == null && element.getMaxOccurs() < 0 && !name.endsWith("s") && !name.endsWith("List")) {
                try {
                    pi = BeanUtils.getProperty(c, name + "s");
                } catch (NoSuchMethodException e) {
                    // do nothing
                }

                if (pi == null) {
                    try {
                        pi = BeanUtils.getProperty(c, name + "List");
                    } catch (NoSuchMethodException e) {
                        // do nothing
                    }
                }
            }

            if (pi != null)
                value = pi.get(o);
        }

        // A null value is skipped unless the element is required and nillable. In that case the
        // public serialize writes an xsi:nil element.
        if (value == null &&
                (element.getMinOccurs() <= 0 ||
                        !element.isNillable()))
            return;

        String ns = getNamespace(element, schema.getElementFormDefault());
        XsdType type = element.getType();

        // A property typed as a choice complex type and annotated with @XmlElements gets a wrapper
        // element named after the element. The value is written inside it as one of the choice's
        // branches.
        if (pi != null && type instanceof ComplexType && ((ComplexType) type).isChoice()) {
            XmlElements xes = pi.getAnnotation(XmlElements.class);

            if (xes != null) {
                serializeChoice(value, ((ComplexType) type).getChoice(), appendElement(ns, name, root), xes);
                return;
            }
        }

        // isarr is true only when the value is a collection or array and the element is unbounded,
        // so each item becomes a sibling with the same name. A collection on a bounded element is
        // written as a single element.
        serialize(value, type, ns, name, root, value != null && (value instanceof Collection || value.getClass().isArray())
                && element.getMaxOccurs() < 0);
    }

    /**
     * Finds the name, type and namespace of the repeated item element of an array type, then
     * writes each member under root.
     */
    private void serializeArray(Object o, ComplexType type, Element root) throws Exception {
        XsdElementBase itemEl = type.getArrayItemElement();
        if (itemEl == null)
            return;

        XsdType itemType = null;
        String itemElName = null;
        String itemNs = null;

        if (itemEl instanceof XsdElement) {
            itemType = ((XsdElement) itemEl).getType();
            itemElName = ((XsdElement) itemEl).getName();
            itemNs = getNamespace((XsdElement) itemEl, schema.getElementFormDefault());
        } else if (itemEl instanceof XsdAny) {
            // A wildcard item is always named "item". Its type comes from XsdSerializeConfig, and
            // its namespace token is mapped as in serializeElements. For example, ##local gives
            // "item" elements with no namespace.
            itemElName = "item";
            itemNs = ((XsdAny) itemEl).getNamespace();

            if (!StringUtils.isEmpty(itemNs)) {
                switch (itemNs) {
                    case "##targetNamespace":
                    case "##any":
                        if (schema.getElementFormDefault() == XsdForm.qualified) {
                            itemNs = schema.getTargetNamespace();
                        } else {
                            itemNs = null;
                        }
                        break;
                    case "##local":
                        itemNs = null;
                        break;
                    case "##other":
                        // Clearing the name makes the check below return, so a ##other wildcard
                        // writes no items.
                        itemElName = itemNs = null;
                        break;
                    default:
                    }
            }

            if (!StringUtils.isEmpty(itemElName)) {
                itemType = getArrayItemType(type);
            }
        }

        if (itemType == null || StringUtils.isEmpty(itemElName))
            return;

        serialize(o, itemType, itemNs, itemElName, root, true);
    }

    /**
     * For an unbounded choice, each collection or array item picks its own branch. Otherwise the
     * whole value is one branch.
     */
    private void serializeChoice(Object o, XsdElementList el, Element root, XmlElements xes) throws Exception {
        if (el.getMaxOccurs() < 0 && (o instanceof Collection || o.getClass().isArray())) {
            if (o instanceof Collection) {
                Collection coll = (Collection) o;
                for (Object item : coll) {
                    serializeChoice0(item, el, root, xes);
                }
            } else {
                int l = Array.getLength(o);
                for (int i = 0; i < l; i++) {
                    Object item = Array.get(o, i);
                    serializeChoice0(item, el, root, xes);
                }
            }
        } else {
            serializeChoice0(o, el, root, xes);
        }
    }

    private void serializeChoice0(Object o, XsdElementList el, Element root, XmlElements xes) throws Exception {
        for (XmlElement xe : xes.value()) {
            if (xe.type().isInstance(o)) {
                String name = xe.name();
                XsdElement element = el.getElement(name);
                if (element == null)
                    break;

                String ns = getNamespace(element, schema.getElementFormDefault());
                XsdType type = element.getType();

                serialize(o, type, appendElement(ns, name, root));
                break;
            }
        }
    }

    /**
     * isarr requires o to be a Collection or an array; anything else reaches Array.getLength. The
     * schema switches only when ns differs from the current schema's target namespace, and is
     * restored afterwards.
     */
    private void serialize(Object o, XsdType type, String ns, String name, Element root, boolean isarr) throws Exception {
        Schema oschema = schema;
        if (!StringUtils.isEmpty(ns) && !ns.equals(schema.getTargetNamespace())) {
            Schema ns2 = schemas.getSchema(ns);
            if (ns2 != null)
                schema = ns2;
        }

        if (isarr) {
            if (o instanceof Collection) {
                Collection coll = (Collection) o;
                for (Object item : coll) {
                    serialize(item, type, appendElement(ns, name, root));
                }
            } else {
                int l = Array.getLength(o);
                for (int i = 0; i < l; i++) {
                    Object item = Array.get(o, i);
                    serialize(item, type, appendElement(ns, name, root));
                }
            }
        } else {
            serialize(o, type, appendElement(ns, name, root));
        }

        schema = oschema;
    }

    /**
     * Returns the text form of a base value, or null for a null value.
     */
    private String getBaseTypeValue(Object value, XsdType type, Element root) {
        if (value == null)
            return null;

        // An enum becomes its configured Enumerated value, or is converted to its configured value
        // type. If neither is configured, the enum itself is formatted below.
        if (value instanceof Enum) {
            Class<?> c = value.getClass();
            Enumerated<Enum<?>> em = XsdSerializeConfig.getEnumerated((Class) c);
            if (em != null) {
                value = em.getValue((Enum) value);
            } else {
                Class<?> vc = XsdSerializeConfig.getEnumValueType((Class<? extends Enum>) c);
                if (vc != null) {
                    value = DataConvert.convertType(vc, value);
                }
            }
        } else if (value instanceof QName) {
            // A QName is written as a prefixed name resolved against root. It returns early, so
            // binary encoding never applies to it.
            return XmlUtils.getFullName((QName) value, root);
        }

        if (type instanceof SimpleType)
            type = ((SimpleType) type).getBaseType();

        if (type instanceof XsdBaseType) {
            // For binary types the value is first converted to bytes and then written as base64 or
            // hex text.
            if (type == XsdBaseType.base64Binary) {
                return CommonUtils.byteArrayToBase64(DataConvert.convertType(byte[].class, value));
            } else if (type == XsdBaseType.hexBinary) {
                return CommonUtils.byteArrayToHex(DataConvert.convertType(byte[].class, value));
            }
        }

        return DataConvert.getValueString(value);
    }


    /**
     * Chooses the namespace for an element or attribute, taking the form from the node or else
     * from the schema default.
     */
    private String getNamespace(XsdNode element, XsdForm defaultForm) {
        XsdForm form = element.getForm();

        if (form == null)
            form = defaultForm;

        String ns = element.getTargetNamespace();

        // A node without its own namespace takes the current schema's target namespace only when
        // the form is qualified.
        if (StringUtils.isEmpty(ns)) {
            if (form == XsdForm.qualified) {
                ns = schema.getTargetNamespace();
            }
        } else if (ns.equals(element.getTargetNamespace()) && form != XsdForm.qualified) {
            ns = null;
        }

        return ns;
    }

    private XsdType getArrayItemType(ComplexType ctype) {
        return XsdSerializeConfig.getArrayItemType(ctype, schemas);
    }
}
