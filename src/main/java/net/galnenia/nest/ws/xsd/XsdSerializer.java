/*
 * Converts an in-memory XML Schema model (Schemas, Schema and XsdObject subtypes) into W3C XML
 * Schema DOM elements. The serialize entry points record the current schema and its xs:schema
 * element in instance fields. They then dispatch each top-level object by runtime type to a
 * serializeX method, which appends an xs:* child and recurses into nested types, particles and
 * attributes. Whenever a qualified name is written, getName calls importNamespace so that an
 * xs:import for that namespace sits in the current schema element. isItem and setRef decide
 * whether an object becomes a ref to a global declaration or is written inline. Because these
 * fields are shared across calls, each instance handles one serialization at a time.
 */
package net.galnenia.nest.ws.xsd;

import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XsdSerializer {

    /**
     * Set by serialize(Schemas) and not cleared afterwards; when non-null, isItem finds an
     * object's owning schema through it rather than through the current schema.
     */
    private Schemas schemas;
    /**
     * Schema currently being written; it is null outside serialize(Schema, Element), and then
     * importNamespace does nothing and serializeNode keeps every explicit form.
     */
    private Schema schema;
    /**
     * Root xs:schema element of the schema being written; importNamespace adds xs:import children
     * here.
     */
    private Element schemaElement;

    public Schemas getSchemas() {
        return schemas;
    }

    public void setSchemas(Schemas schemas) {
        this.schemas = schemas;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public static Element appendXsdElement(String nodeName, Element parent) {
        return XmlUtils.appendElementNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, nodeName, parent);
    }

    /**
     * Unlike appendXsdElement, the result is not placed by this method; importNamespace positions
     * it itself with insertBefore or appendChild.
     */
    public static Element createXsdElement(String nodeName, Element parent) {
        return XmlUtils.createElementNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, nodeName, parent);
    }

    /**
     * Decides whether an object is emitted as a reference to a global declaration instead of
     * inline. Objects with no namespace, in the XSD namespace (built-ins) or without a name are
     * never references, and explicit refs always are. Otherwise the owning schema is looked up
     * from schemas, or taken as the current schema when namespaces match. Example: writing schema
     * urn:b with schemas null, a named object in urn:a finds no owner, differs from the current
     * namespace, and yields true.
     */
    protected boolean isItem(XsdRef object) {
        String targetNamespace = object.getTargetNamespace();
        if (StringUtils.isEmpty(targetNamespace))
            return false;
        if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(targetNamespace))
            return false;
        if (StringUtils.isEmpty(object.getName()))
            return false;
        if (object.isRef())
            return true;
        Schema schema = null;
        if (schemas != null) {
            schema = schemas.getSchema(targetNamespace);
        } else if (this.schema != null) {
            if (targetNamespace.equals(this.schema.getTargetNamespace()))
                schema = this.schema;
        }
        if (schema != null) {
            // Identity comparison: an object is a reference only if this exact instance is a
            // top-level object of its schema; an equal but distinct inline copy is written inline.
            return schema.getObjects().stream().anyMatch((XsdObject xo) -> (xo == object));
        } else {
            if (this.schema != null) {
                return !targetNamespace.equals(this.schema.getTargetNamespace());
            }
        }
        return false;
    }

    /**
     * Does nothing for an empty namespace, the XSD namespace, the schema's own target namespace,
     * or when no schema is being written.
     */
    private void importNamespace(String namespace) {
        if (StringUtils.isEmpty(namespace))
            return;
        if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(namespace))
            return;
        if (schema == null || schemaElement == null)
            return;
        if (namespace.equals(schema.getTargetNamespace()))
            return;
        Element nextElement = null;
        boolean exists = false;
        //需要检查或者添加，添加位置在第一个非import节点之前
        NodeList childNodes = schemaElement.getChildNodes();
        // Only the leading run of import elements is examined, and the scan stops at the first
        // other element, which becomes the insertion point; text and comment nodes are skipped.
        for (int i = 0, n = childNodes.getLength(); i < n; i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                Element element = (Element) node;
                if ("import".equals(element.getLocalName())) {
                    if (namespace.equals(element.getAttribute("namespace"))) {
                        exists = true;
                        break;
                    }
                } else {
                    nextElement = element;
                    break;
                }
            }
        }
        // Example: with children import(urn:x) then complexType, importing urn:y inserts the new
        // import before complexType; with no non-import child it is appended at the end.
        if (!exists) {
            Element element = createXsdElement("import", schemaElement);
            element.setAttribute("namespace", namespace);
            if (nextElement != null)
                schemaElement.insertBefore(element, nextElement);
            else
                schemaElement.appendChild(element);
        }
    }

    /**
     * Returns true when element has been completed as a reference and the caller must stop. Under
     * an xs:schema parent it only writes the name and returns false, so global declarations are
     * always written in full.
     */
    protected boolean setRef(Element element, XsdRef object, Element parent) {
        if ("schema".equals(parent.getLocalName())) {
            element.setAttribute("name", object.getName());
            return false;
        }
        if (isItem(object) || object.isRef()) {
            // getName may add an xs:import for the referenced namespace as a side effect before
            // the qualified name is built.
            element.setAttribute("ref", getName(object, element));
            if (object.isRef()) {
                // Extended attributes are copied onto the ref element only for explicit refs, not
                // for objects that isItem turned into references.
                serializeAttributes(object, element);
            }
            return true;
        }
        return false;
    }

    protected void setName(Element element, XsdObject object) {
        String name = object.getName();
        if (!StringUtils.isEmpty(name)) {
            element.setAttribute("name", name);
        }
    }

    /**
     * Imports the namespace first, then builds the qualified name through XmlUtils with element as
     * the context for prefix lookup.
     */
    protected String getName(XsdObject object, Element element) {
        String targetNamespace = object.getTargetNamespace();
        importNamespace(targetNamespace);
        return XmlUtils.getFullName(targetNamespace, object.getName(), element);
    }

    /**
     * Each schema is appended as a separate xs:schema child of parent, in list order.
     */
    public void serialize(Schemas schemas, Element parent) {
        setSchemas(schemas);
        for (Schema schema : schemas.getSchemas()) {
            serialize(schema, parent);
        }
    }

    /**
     * The try/finally clears schema and schemaElement even if serialization throws, so later calls
     * do not add imports to a stale element.
     */
    public Element serialize(Schema schema, Element parent) {
        this.schema = schema;
        try {
            Element element = XmlUtils.appendElementNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema", parent);
            schemaElement = element;
            element.setAttribute("targetNamespace", schema.getTargetNamespace());
            if (schema.getElementFormDefault() != null)
                element.setAttribute("elementFormDefault", schema.getElementFormDefault().name());
            if (schema.getAttributeFormDefault() != null)
                element.setAttribute("attributeFormDefault", schema.getAttributeFormDefault().name());

            // Objects are written in list order; imports triggered while writing them are inserted
            // ahead of the first non-import child.
            for (XsdObject object : schema.getObjects()) {
                serialize(object, element);
            }
            return element;
        } finally {
            this.schema = null;
            this.schemaElement = null;
        }
    }


    /**
     * Dispatches on runtime type; any unrecognized object writes nothing and yields null. The
     * parameter shadows the schemaElement field.
     */
    protected Element serialize(XsdObject object, Element schemaElement) {
        if (object instanceof XsdElement) {
            return serializeElement((XsdElement) object, schemaElement);
        } else if (object instanceof XsdAttribute) {
            return serializeAttribute((XsdAttribute) object, schemaElement);
        } else if (object instanceof SimpleType) {
            return serializeSimpleType((SimpleType) object, schemaElement);
        } else if (object instanceof ComplexType) {
            return serializeComplexType((ComplexType) object, schemaElement);
        } else if (object instanceof UnionType) {
            return serializeUnionType((UnionType) object, schemaElement);
        } else if (object instanceof ListType) {
            return serializeListType((ListType) object, schemaElement);
        } else if (object instanceof XsdGroup) {
            return serializeGroup((XsdGroup) object, schemaElement);
        } else if (object instanceof AttributeGroup) {
            return serializeAttributeGroup((AttributeGroup) object, schemaElement);
        } else {
            return null;
        }
    }

    /**
     * Shared body for elements and attributes: writes name, default, fixed and form, then the
     * type, then extended attributes.
     */
    protected void serializeNode(XsdNode xsdNode, Element element) {
        element.setAttribute("name", xsdNode.getName());
        String defaultValue = xsdNode.getDefaultValue();
        if (defaultValue != null)
            element.setAttribute("default", defaultValue);
        String fixed = xsdNode.getFixed();
        if (fixed != null)
            element.setAttribute("fixed", fixed);
        // A form equal to the schema's default for that kind is omitted; for example, with
        // elementFormDefault qualified, an element whose form is qualified gets no form attribute.
        XsdForm form = xsdNode.getForm();
        if (form != null) {
            if (schema != null) {
                if (xsdNode instanceof XsdElement) {
                    if (form == schema.getElementFormDefault())
                        form = null;
                } else if (xsdNode instanceof XsdAttribute) {
                    if (form == schema.getAttributeFormDefault())
                        form = null;
                }
            }
            if (form != null)
                element.setAttribute("form", form.name());
        }
        // When getName yields a non-empty qualified name, the type is referenced through the type
        // attribute, importing its namespace; otherwise an anonymous type definition is nested
        // inside element.
        XsdType xsdType = xsdNode.getType();
        String typeName = getName(xsdType, element);
        if (!StringUtils.isEmpty(typeName)) {
            element.setAttribute("type", typeName);
        } else {
            if (xsdType instanceof ComplexType) {
                serializeComplexType((ComplexType) xsdType, element);
            } else if (xsdType instanceof SimpleType) {
                serializeSimpleType((SimpleType) xsdType, element);
            } else if (xsdType instanceof UnionType) {
                serializeUnionType((UnionType) xsdType, element);
            } else if (xsdType instanceof ListType) {
                serializeListType((ListType) xsdType, element);
            }
        }
        serializeAttributes(xsdNode, element);
    }

    /**
     * A negative maxOccurs means unbounded, so -1 becomes "unbounded" and 3 becomes "3". Both
     * bounds are always written, even the value 1.
     */
    protected void serializeOccurs(XsdElementBase elementBase, Element element) {
        int maxOccurs = elementBase.getMaxOccurs();
        if (maxOccurs < 0)
            element.setAttribute("maxOccurs", "unbounded");
        else
            element.setAttribute("maxOccurs", Integer.toString(maxOccurs));
        element.setAttribute("minOccurs", Integer.toString(elementBase.getMinOccurs()));
    }

    /**
     * The element is appended before setRef runs, so a reference is written into the same element
     * node.
     */
    protected Element serializeElement(XsdElement xsdElement, Element parent) {
        Element element = appendXsdElement("element", parent);
        if (setRef(element, xsdElement, parent))
            return element;
        serializeNode(xsdElement, element);
        // Occurrence bounds are written only for local declarations, not for direct children of
        // xs:schema.
        if (!"schema".equals(parent.getLocalName()))
            serializeOccurs(xsdElement, element);
        // nillable is written on every non-reference element, even when false.
        element.setAttribute("nillable", Boolean.toString(xsdElement.isNillable()));
        return element;
    }

    protected Element serializeAttribute(XsdAttribute xsdAttribute, Element parent) {
        Element element = appendXsdElement("attribute", parent);
        if (setRef(element, xsdAttribute, parent))
            return element;
        serializeNode(xsdAttribute, element);
        XsdUse use = xsdAttribute.getUse();
        if (use != null)
            element.setAttribute("use", use.name());
        return element;
    }

    /**
     * Facets are chosen by priority: only the first one that is positive or non-empty, in the
     * order below, is written under the restriction.
     */
    protected Element serializeSimpleType(SimpleType simpleType, Element parent) {
        Element element = appendXsdElement("simpleType", parent);
        setName(element, simpleType);
        Element restrictionElement = appendXsdElement("restriction", element);
        // Base name is resolved against the simpleType element, and its namespace is imported if
        // needed.
        restrictionElement.setAttribute("base", getName(simpleType.getBase(), element));
        if (simpleType.getLength() > 0) {
            appendXsdElement("length", restrictionElement).setAttribute("value", Integer.toString(simpleType.getLength()));
        } else if (simpleType.getMaxLength() > 0) {
            appendXsdElement("maxLength", restrictionElement).setAttribute("value", Integer.toString(simpleType.getMaxLength()));
        } else if (simpleType.getMinLength() > 0) {
            appendXsdElement("minLength", restrictionElement).setAttribute("value", Integer.toString(simpleType.getMinLength()));
        } else if (simpleType.getTotalDigits() > 0) {
            appendXsdElement("totalDigits", restrictionElement).setAttribute("value", Integer.toString(simpleType.getTotalDigits()));
        } else if (simpleType.getFractionDigits() > 0) {
            appendXsdElement("fractionDigits", restrictionElement).setAttribute("value", Integer.toString(simpleType.getFractionDigits()));
        } else if (!StringUtils.isEmpty(simpleType.getPattern())) {
            appendXsdElement("pattern", restrictionElement).setAttribute("value", simpleType.getPattern());
        } else if (!StringUtils.isEmpty(simpleType.getMaxExclusive())) {
            appendXsdElement("maxExclusive", restrictionElement).setAttribute("value", simpleType.getMaxExclusive());
        } else if (!StringUtils.isEmpty(simpleType.getMinExclusive())) {
            appendXsdElement("minExclusive", restrictionElement).setAttribute("value", simpleType.getMinExclusive());
        } else if (!StringUtils.isEmpty(simpleType.getMaxInclusive())) {
            appendXsdElement("maxInclusive", restrictionElement).setAttribute("value", simpleType.getMaxInclusive());
        } else if (!StringUtils.isEmpty(simpleType.getMinInclusive())) {
            appendXsdElement("minInclusive", restrictionElement).setAttribute("value", simpleType.getMinInclusive());
        } else if (simpleType.getWhiteSpace() != null) {
            appendXsdElement("whiteSpace", restrictionElement).setAttribute("value", simpleType.getWhiteSpace().name());
        } else if (simpleType.getEnumerations() != null) {
            for (String enumeration : simpleType.getEnumerations()) {
                appendXsdElement("enumeration", restrictionElement).setAttribute("value", enumeration);
            }
        }
        serializeAttributes(simpleType, element);
        return element;
    }

    /**
     * Returns the union child rather than the simpleType wrapper; member types are joined with
     * spaces as given, with no namespace resolution or import.
     */
    protected Element serializeUnionType(UnionType unionType, Element parent) {
        Element element = appendXsdElement("simpleType", parent);
        setName(element, unionType);
        Element unionElement = appendXsdElement("union", element);
        unionElement.setAttribute("memberTypes", StringUtils.concat(unionType.getMemberTypes(), " "));
        serializeAttributes(unionType, element);
        return unionElement;
    }

    /**
     * Like serializeUnionType, returns the inner list element rather than the simpleType wrapper.
     */
    protected Element serializeListType(ListType listType, Element parent) {
        Element element = appendXsdElement("simpleType", parent);
        setName(element, listType);
        Element listElement = appendXsdElement("list", element);
        listElement.setAttribute("itemType", getName(listType.getItemType(), element));
        serializeAttributes(listType, element);
        return listElement;
    }


    /**
     * mixed is always written. When both extension and restriction are set, the extension wins and
     * the restriction is ignored.
     */
    protected Element serializeComplexType(ComplexType complexType, Element parent) {
        Element element = appendXsdElement("complexType", parent);
        setName(element, complexType);
        element.setAttribute("mixed", Boolean.toString(complexType.isMixed()));
        XsdType extension = complexType.getExtension();
        XsdType restriction = complexType.getRestriction();
        XsdType base = extension != null ? extension : restriction;
        Element contentParent;
        if (base != null) {
            boolean simpleBase = false;
            // simpleContent is used only for a simple-kind base with no element content; for
            // example, extension xs:string without elements gives simpleContent/extension
            // base="xs:string". Every other case uses complexContent.
            if ((base instanceof XsdBaseType) || (base instanceof SimpleType)
                    || (base instanceof ListType)
                    || (base instanceof UnionType)) {
                simpleBase = complexType.getElements() == null;
            }
            Element contentElement = appendXsdElement(simpleBase ? "simpleContent" : "complexContent", element);
            contentParent = appendXsdElement(extension != null ? "extension" : "restriction", contentElement);
            contentParent.setAttribute("base", getName(base, element));
        } else {
            contentParent = element;
        }
        // Element content and attributes go under the extension or restriction element when there
        // is a base, and directly under complexType otherwise.
        XsdElements elements = complexType.getElements();
        if (elements instanceof XsdElementList)
            serializeElementList((XsdElementList) elements, contentParent);
        else if (elements instanceof XsdGroup)
            serializeGroup((XsdGroup) elements, contentParent);
        serializeAttributeList(complexType, contentParent);
        // Extended attributes belong on the complexType element itself, not on the content parent.
        serializeAttributes(complexType, element);
        return element;
    }

    /**
     * The XsdOrder constant's name becomes the compositor element's local name, so constants map
     * one to one onto XSD compositor names.
     */
    protected Element serializeElementList(XsdElementList elementList, Element parent) {
        XsdOrder order = elementList.getOrder();
        Element element = appendXsdElement(order.name(), parent);
        serializeOccurs(elementList, element);
        List<XsdElementBase> elements = elementList.getElements();
        if (elements != null) {
            for (XsdElementBase elementBase : elements) {
                serializeElementBase(elementBase, element);
            }
        }
        return element;
    }

    /**
     * Recurses for nested compositors; any other subtype writes nothing and yields null.
     */
    protected Element serializeElementBase(XsdElementBase elementBase, Element parent) {
        if (elementBase instanceof XsdElement)
            return serializeElement((XsdElement) elementBase, parent);
        else if (elementBase instanceof XsdGroup)
            return serializeGroup((XsdGroup) elementBase, parent);
        else if (elementBase instanceof XsdAny)
            return serializeAny((XsdAny) elementBase, parent);
        else if (elementBase instanceof XsdElementList)
            return serializeElementList((XsdElementList) elementBase, parent);
        else
            return null;
    }

    /**
     * xs:any always receives occurrence bounds, because it only appears inside content models.
     */
    protected Element serializeAny(XsdAny xsdAny, Element parent) {
        Element element = appendXsdElement("any", parent);
        serializeOccurs(xsdAny, element);
        serializeAnyBase(xsdAny, element);
        return element;
    }

    /**
     * Follows the same reference and top-level rules as serializeElement, with the group's element
     * list written as its single compositor child.
     */
    protected Element serializeGroup(XsdGroup xsdGroup, Element parent) {
        Element element = appendXsdElement("group", parent);
        if (setRef(element, xsdGroup, parent))
            return element;
        setName(element, xsdGroup);
        if (!"schema".equals(parent.getLocalName()))
            serializeOccurs(xsdGroup, element);
        serializeElementList(xsdGroup.getElements(), element);
        serializeAttributes(xsdGroup, element);
        return element;
    }

    /**
     * A reference returns early; otherwise only the name and extended attributes are written here.
     */
    protected Element serializeAttributeGroup(AttributeGroup attributeGroup, Element parent) {
        Element element = appendXsdElement("attributeGroup", parent);
        if (setRef(element, attributeGroup, parent))
            return element;
        setName(element, attributeGroup);
        serializeAttributes(attributeGroup, element);
        return element;
    }

    /**
     * A null attribute list writes nothing.
     */
    protected void serializeAttributeList(XsdAttributeList attributeList, Element element) {
        List<XsdAttributeBase> attributes = attributeList.getAttributes();
        if (attributes != null)
            for (XsdAttributeBase attribute : attributes) {
                serializeAttributeBase(attribute, element);
            }
    }

    protected Element serializeAttributeBase(XsdAttributeBase attribute, Element parent) {
        if (attribute instanceof XsdAttribute)
            return serializeAttribute((XsdAttribute) attribute, parent);
        else if (attribute instanceof AttributeGroup)
            return serializeAttributeGroup((AttributeGroup) attribute, parent);
        else if (attribute instanceof AnyAttribute)
            return serializeAnyAttribute((AnyAttribute) attribute, parent);
        else
            return null;
    }

    protected Element serializeAnyAttribute(AnyAttribute anyAttribute, Element parent) {
        Element element = appendXsdElement("anyAttribute", parent);
        serializeAnyBase(anyAttribute, element);
        return element;
    }

    /**
     * Copies extended attributes as namespace-qualified attributes. When the plain value is null,
     * a QName value is rendered as a prefixed name against element. Entries missing a namespace, a
     * name or any value are skipped.
     */
    protected void serializeAttributes(AbstractXsdObject object, Element element) {
        List<ExtendedAttribute> extendedAttributes = object.getExtendedAttributes();
        if (extendedAttributes != null) {
            for (ExtendedAttribute attribute : extendedAttributes) {
                String namespace = attribute.getNamespace();
                String name = attribute.getName();
                Object value = attribute.getValue();
                if (value == null) {
                    QName qName = attribute.getQNameValue();
                    if (qName != null)
                        value = XmlUtils.getFullName(qName, element);
                }
                if (!StringUtils.isEmpty(namespace) && !StringUtils.isEmpty(name) && value != null)
                    XmlUtils.setAttributeNS(namespace, name, DataConvert.getValueString(value), element);
            }
        }
    }

    /**
     * An empty namespace and a null processContents are omitted, so the attribute is absent from
     * the output.
     */
    protected void serializeAnyBase(XsdAnyBase anyBase, Element element) {
        String namespace = anyBase.getNamespace();
        if (!StringUtils.isEmpty(namespace))
            element.setAttribute("namespace", namespace);
        ProcessContents processContents = anyBase.getProcessContents();
        if (processContents != null)
            element.setAttribute("processContents", processContents.name());
    }

}
