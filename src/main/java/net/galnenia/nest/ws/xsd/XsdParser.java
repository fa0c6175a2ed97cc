/*
 * Builds an object model of XML Schema documents from DOM elements and registers each parsed
 * schema in a shared Schemas registry. parseSchema reads the schema-level defaults and hands each
 * top-level XSD child to parseItem. parseItem dispatches to the element, attribute, type, group
 * and attribute-group parsers, which recurse through parseNode, parseComplexType, parseElements
 * and parseAttributeList for nested content. Prefixed type and ref names are resolved as QNames
 * against the namespace declarations in scope and looked up in Schemas. Attributes from foreign
 * namespaces become ExtendedAttribute lists. Imports load other schemas by URL, and includes parse
 * another document into the current schema.
 */
package net.galnenia.nest.ws.xsd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.ImportUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XsdParser {
  /**
   * Base location used to resolve relative schemaLocation values through ImportUtils.getUrl;
   * parseInclude switches it to the included document while parsing and restores it afterwards.
   */
  private String url;
  /**
   * Shared registry that all lookups resolve against and that parsed and imported schemas are
   * added to.
   */
  private Schemas schemas;

  public XsdParser() {
    this(new Schemas());
  }

  public XsdParser(Schemas schemas) {
    this.schemas = schemas;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Schemas getSchemas() {
    return schemas;
  }

  /**
   * The prefix in ref is resolved against the namespace declarations visible at element, so the
   * same text can name different types in different documents.
   */
  public <T extends XsdObject> T getXsdObject(String ref, Class<T> type, Element element) {
    return schemas.getXsdObject(XmlUtils.getQName(ref, element), type);
  }

  public XsdObject getXsdObject(String ref, Element element) {
    return schemas.getXsdObject(XmlUtils.getQName(ref, element));
  }

  public XsdType getXsdType(String ref, Element element) {
    return schemas.getXsdType(XmlUtils.getQName(ref, element));
  }

  /**
   * Results are discarded because parseSchema registers each schema itself, and non-schema
   * children simply yield null.
   */
  public void parseSchemas(Element element) {
    XmlUtils.eachChildElement(element, this::parseSchema);
  }

  public static Element getXsdChildElement(Element e, String n) {
    return XmlUtils.getChildElement(e, XMLConstants.W3C_XML_SCHEMA_NS_URI, n);
  }

  /**
   * Returns null when there is no ref attribute, which tells callers to parse a local definition
   * instead; otherwise it returns either the registered object or a wrapper describing the
   * reference.
   */
  public <T extends XsdRef> T getRef(Element element, Class<T> type) {
    String ref = element.getAttribute("ref");
    if (StringUtils.isEmpty(ref)) {
      return null;
    }

    QName qname = XmlUtils.getQName(ref, element);
    T realObject = null;

    // References into the XSD namespace itself are not looked up in schemas, so they always fall
    // through to a fresh wrapper.
    if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(qname.getNamespaceURI())) {
      realObject = schemas.getXsdObject(qname, type);
    }

    List<ExtendedAttribute> extendedAttributes = parseAttributes(element);

    // a reference carrying its own extended attributes gets a separate wrapper object
    T object = realObject;
    // When the lookup failed, the wrapper also acts as a placeholder that can resolve later by
    // namespace and name.
    if (realObject == null || (extendedAttributes != null && !extendedAttributes.isEmpty())) {
      try {
        object = type.newInstance();
      } catch (Exception e) {
        ExceptionUtils.wrapException(e);
      }

      // Only non-XSD references are flagged, so getRealObject lazily looks them up; XSD built-in
      // references stay unflagged and resolve to themselves.
      if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(qname.getNamespaceURI())) {
        object.setRef(true);
      }
      object.setTargetNamespace(qname.getNamespaceURI());
      object.setName(qname.getLocalPart());
      object.setSchemas(schemas);
      object.setExtendedAttributes(extendedAttributes);

      if (realObject != null) {
        // The registered definition is cloned so that this reference's extended attributes do not
        // overwrite those of the shared definition.
        XsdRef copy = realObject.clone();
        copy.setExtendedAttributes(extendedAttributes);
        object.setRealObject(copy);
      }
    }

    return object;
  }

  /**
   * Returns null for anything other than an xs:schema element; otherwise always returns the new
   * Schema, even when it is not registered.
   */
  public Schema parseSchema(Element element) {
    if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(element.getNamespaceURI())) {
      return null;
    }
    String nodeName = element.getLocalName();
    if (!"schema".equals(nodeName)) {
      return null;
    }
    Schema schema = new Schema();

    String targetNamespace = element.getAttribute("targetNamespace");
    if (targetNamespace == null) {
      targetNamespace = "";
    }
    schema.setTargetNamespace(targetNamespace);

    String elementFormStr = element.getAttribute("elementFormDefault");
    if (!StringUtils.isEmpty(elementFormStr)) {
      try {
        // valueOf needs the exact constant name, so an unknown value throws
        // IllegalArgumentException, is ignored, and leaves the Schema's own default in place.
        XsdForm form = XsdForm.valueOf(elementFormStr);
        if (form != null) {
          schema.setElementFormDefault(form);
        }
      } catch (IllegalArgumentException e) {
      }
    }

    String attributeFormStr = element.getAttribute("attributeFormDefault");
    if (!StringUtils.isEmpty(attributeFormStr)) {
      try {
        XsdForm form = XsdForm.valueOf(attributeFormStr);
        if (form != null) {
          schema.setAttributeFormDefault(form);
        }
      } catch (IllegalArgumentException e) {
      }
    }

    // The schema is set as current on schemas for the whole parse, and the finally block clears it
    // even when parsing throws.
    schemas.setSchema(schema);
    try {
      // A schema with a target namespace is registered before its children are parsed, so lookups
      // made during the parse can already reach it.
      if (!StringUtils.isEmpty(schema.getTargetNamespace())) {
        schemas.add(schema);
      }

      parseSchema(element, schema);

      // A schema without a namespace is registered only afterwards, and only if it produced at
      // least one object; an empty one is returned but never added.
      if (StringUtils.isEmpty(schema.getTargetNamespace())) {
        if (!CollectionUtils.isEmpty(schema.getObjects())) {
          schemas.add(schema);
        }
      }
    } finally {
      schemas.setSchema(null);
    }
    return schema;
  }

  /**
   * Used both for the schema itself and for included documents, adding every non-null item in
   * document order.
   */
  protected void parseSchema(Element element, Schema schema) {
    XmlUtils.eachChildElement(element, (e) -> {
      XsdObject object = parseItem(e, schema);
      if (object != null) {
        schema.addXsdObject(object);
      }
    });
  }

  protected XsdObject parseItem(Element element, Schema schema) {
    if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(element.getNamespaceURI())) {
      return null;
    }
    String nodeName = element.getLocalName();
    // Top-level items that are not listed here, such as annotation, are ignored. An import
    // registers a schema and an include parses into this schema, but neither adds an object
    // itself, so they return null.
    switch (nodeName) {
      case "element":
        return parseElement(element, schema);
      case "attribute":
        return parseAttribute(element, schema);
      case "simpleType":
        return parseSimpleType(element, schema);
      case "complexType":
        return parseComplexType(element, schema);
      case "group":
        return parseGroup(element, schema);
      case "attributeGroup":
        return parseAttributeGroup(element, schema);
      case "import":
        parseImport(element);
        break;
      case "include":
        parseInclude(element, schema);
        break;
    }

    return null;
  }

  /**
   * The ref form wins, and a referenced element takes no occurrence bounds or nillable from this
   * element. Any nillable value other than "true" sets false, and an absent one leaves the
   * default.
   */
  protected XsdElement parseElement(Element element, Schema schema) {
    XsdElement e = getRef(element, XsdElement.class);
    if (e != null) {
      return e;
    }

    e = new XsdElement();
    parseNode(e, element, schema);

    parseOccurs(e, element);

    String nillableStr = element.getAttribute("nillable");
    if (!StringUtils.isEmpty(nillableStr)) {
      e.setNillable("true".equals(nillableStr));
    }

    return e;
  }

  protected XsdAttribute parseAttribute(Element element, Schema schema) {
    XsdAttribute a = getRef(element, XsdAttribute.class);
    if (a != null) {
      return a;
    }

    a = new XsdAttribute();
    parseNode(a, element, schema);

    // An unrecognised use value is ignored, leaving the attribute's default use.
    String useStr = element.getAttribute("use");
    if (!StringUtils.isEmpty(useStr)) {
      try {
        XsdUse use = XsdUse.valueOf(useStr);
        if (use != null) {
          a.setUse(use);
        }
      } catch (IllegalArgumentException e) {
      }
    }

    return a;
  }

  /**
   * The target namespace always comes from the enclosing schema, whatever the form. An explicit
   * form wins; otherwise elements and attributes take the schema's matching default, and any other
   * node kind gets null.
   */
  protected void parseNode(XsdNode n, Element element, Schema schema) {
    n.setTargetNamespace(schema.getTargetNamespace());

    n.setName(element.getAttribute("name"));

    String defaultV = element.getAttribute("default");
    if (defaultV != null) {
      n.setDefaultValue(defaultV);
    }

    String fixed = element.getAttribute("fixed");
    if (fixed != null) {
      n.setFixed(fixed);
    }

    XsdForm form = null;
    String formStr = element.getAttribute("form");
    if (!StringUtils.isEmpty(formStr)) {
      try {
        form = XsdForm.valueOf(formStr);
      } catch (IllegalArgumentException e) {
      }
    }
    if (form == null) {
      if (n instanceof XsdElement) {
        form = schema.getElementFormDefault();
      } else if (n instanceof XsdAttribute) {
        form = schema.getAttributeFormDefault();
      }
    }
    n.setForm(form);

    XsdType type = null;

    // The type is chosen in this order: type attribute, inline simpleType, inline complexType.
    // Only the first one that yields a type is used, so an unresolvable type attribute falls back
    // to an inline definition.
    String typeStr = element.getAttribute("type");
    if (!StringUtils.isEmpty(typeStr)) {
      type = getXsdType(typeStr, element);
    }

    if (type == null) {
      Element e = getXsdChildElement(element, "simpleType");
      if (e != null) {
        type = parseSimpleType(e, schema);
      }

    }

    if (type == null) {
      Element e = getXsdChildElement(element, "complexType");
      if (e != null) {
        type = parseComplexType(e, schema);
      }
    }

    n.setType(type);

    parseAttributes(n, element);
  }

  /**
   * maxOccurs "unbounded" is stored as -1 and "3" as 3. Non-numeric text is ignored and absent
   * attributes leave the defaults, so callers must treat -1 as no upper limit.
   */
  protected void parseOccurs(XsdElementBase o, Element element) {
    String maxOccursStr = element.getAttribute("maxOccurs");
    if (!StringUtils.isEmpty(maxOccursStr)) {
      if ("unbounded".equals(maxOccursStr)) {
        o.setMaxOccurs(-1);
      } else {
        try {
          o.setMaxOccurs(Integer.parseInt(maxOccursStr));
        } catch (NumberFormatException e) {
        }
      }
    }

    String minOccursStr = element.getAttribute("minOccurs");
    if (!StringUtils.isEmpty(minOccursStr)) {
      try {
        o.setMinOccurs(Integer.parseInt(minOccursStr));
      } catch (NumberFormatException e) {
      }
    }
  }

  /**
   * Checks restriction first, then list, then union, and uses only the first one present. Only
   * named types get a name and the schema namespace; anonymous inline types keep neither.
   */
  protected AbstractXsdType parseSimpleType(Element element, Schema schema) {
    String name = element.getAttribute("name");

    AbstractXsdType type = null;

    Element e = getXsdChildElement(element, "restriction");
    if (e != null) {
      SimpleType t = new SimpleType();
      // The base is resolved against the simpleType element, whose in-scope namespace declarations
      // include those of the restriction child's ancestors.
      t.setBase(getXsdType(e.getAttribute("base"), element));
      type = t;
      // Each facet child is applied to the same SimpleType, so facets accumulate across children.
      XmlUtils.eachChildElement(e, (c) -> parseRestriction(c, t));
    } else {
      e = getXsdChildElement(element, "list");
      if (e != null) {
        ListType t = new ListType();
        t.setItemType(getXsdType(e.getAttribute("itemType"), element));
        type = t;
      } else {
        e = getXsdChildElement(element, "union");
        if (e != null) {
          UnionType t = new UnionType();
          // memberTypes is split on whitespace as raw strings, so names are not resolved to types
          // here.
          t.setMemberTypes(e.getAttribute("memberTypes").trim().split("\\s+"));
          type = t;
        }
      }
    }

    if (type != null && !StringUtils.isEmpty(name)) {
      type.setName(name);
      type.setTargetNamespace(schema.getTargetNamespace());
    }

    parseAttributes(type, element);

    return type;
  }

  /**
   * Skips non-XSD children and facets with an empty or missing value. Length and digit facets
   * parse as int, so value="10" on maxLength gives setMaxLength(10), while non-numeric text is
   * dropped by the outer catch. Enumerations accumulate; the other facets overwrite, so a repeated
   * pattern keeps the last one. Range bounds stay raw strings because their meaning depends on the
   * base type.
   */
  protected void parseRestriction(Element element, SimpleType t) {
    if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(element.getNamespaceURI())) {
      return;
    }
    String nodeName = element.getLocalName();
    String source = element.getAttribute("value");
    if (StringUtils.isEmpty(source)) {
      return;
    }

    try {
      switch (nodeName) {
        case "length":
          t.setLength(Integer.parseInt(source));
          break;
        case "maxLength":
          t.setMaxLength(Integer.parseInt(source));
          break;
        case "minLength":
          t.setMinLength(Integer.parseInt(source));
          break;
        case "totalDigits":
          t.setTotalDigits(Integer.parseInt(source));
          break;
        case "fractionDigits":
          t.setFractionDigits(Integer.parseInt(source));
          break;
        case "enumeration":
          t.addEnumeration(source);
          break;
        case "pattern":
          t.setPattern(source);
          break;
        case "maxExclusive":
          t.setMaxExclusive(source);
          break;
        case "maxInclusive":
          t.setMaxInclusive(source);
          break;
        case "minExclusive":
          t.setMinExclusive(source);
          break;
        case "minInclusive":
          t.setMinInclusive(source);
          break;
        case "whiteSpace":

          try {
            WhiteSpace whiteSpace = WhiteSpace.valueOf(source);
            if (whiteSpace != null) {
              t.setWhiteSpace(whiteSpace);
            }
          } catch (IllegalArgumentException e) {
          }
      }
    } catch (NumberFormatException e) {
    }
  }

  /**
   * complexContent is preferred over simpleContent, and within it restriction over extension, with
   * the base recorded on the matching setter. Without a content wrapper, attributes and particles
   * are read directly from the complexType element.
   */
  protected ComplexType parseComplexType(Element element, Schema schema) {
    ComplexType t = new ComplexType();

    String name = element.getAttribute("name");
    if (!StringUtils.isEmpty(name)) {
      t.setName(name);
      t.setTargetNamespace(schema.getTargetNamespace());
    }

    String nixedStr = element.getAttribute("mixed");
    if (!StringUtils.isEmpty(nixedStr)) {
      // Only the literal "true" makes the type mixed.
      t.setMixed("true".equals(nixedStr));
    }

    Element e = getXsdChildElement(element, "complexContent");
    if (e == null) {
      e = getXsdChildElement(element, "simpleContent");
    }

    Element p;
    if (e != null) {
      p = getXsdChildElement(e, "restriction");
      if (p == null) {
        p = getXsdChildElement(e, "extension");
      }
      if (p != null) {
        XsdType base = getXsdType(p.getAttribute("base"), element);
        if ("restriction".equals(p.getLocalName())) {
          t.setRestriction(base);
        } else {
          t.setExtension(base);
        }
      }
    } else {
      p = element;
    }

    parseAttributeList(t, p, schema);

    XsdElements elements = parseElements(p, schema);
    if (elements != null) {
      t.setElements(elements);
    }

    // Extended attributes are taken from the complexType element itself, not from the derivation
    // element.
    parseAttributes(t, element);

    return t;
  }

  /**
   * Takes the first of sequence, choice or all, then falls back to a group child; returns null
   * when the content has no particles.
   */
  protected XsdElements parseElements(Element element, Schema schema) {
    Element e = getXsdChildElement(element, "sequence");
    if (e == null) {
      e = getXsdChildElement(element, "choice");
    }
    if (e == null) {
      e = getXsdChildElement(element, "all");
    }

    if (e != null) {
      return parseElementList(e, schema);
    }

    e = getXsdChildElement(element, "group");
    if (e != null) {
      return parseGroup(e, schema);
    }

    return null;
  }

  /**
   * The compositor kind is derived from the element's local name. Any name that is not an XsdOrder
   * constant returns null, which is how parseElementBase drops unsupported children.
   */
  protected XsdElementList parseElementList(Element element, Schema schema) {
    XsdOrder order = null;

    String nodeName = element.getLocalName();
    try {
      order = XsdOrder.valueOf(nodeName);
    } catch (IllegalArgumentException e) {
    }

    if (order == null) {
      return null;
    }

    XsdElementList l = new XsdElementList();
    l.setOrder(order);
    // These occurrence bounds apply to the compositor as a whole, separate from the bounds of each
    // particle inside it.
    parseOccurs(l, element);

    XmlUtils.eachChildElement(element, (e) -> {

      XsdElementBase o = parseElementBase(e, schema);
      if (o != null) {
        l.addElement(o);
      }
    });

    return l;
  }

  /**
   * As with elements, a group reference returns before any local occurrence bounds are read.
   */
  protected XsdGroup parseGroup(Element element, Schema schema) {
    XsdGroup g = getRef(element, XsdGroup.class);
    if (g != null) {
      return g;
    }

    g = new XsdGroup();
    g.setTargetNamespace(schema.getTargetNamespace());
    g.setName(element.getAttribute("name"));
    parseOccurs(g, element);
    // The cast relies on parseElements returning a compositor list here rather than a nested
    // group.
    XsdElementList l = (XsdElementList) parseElements(element, schema);
    if (l != null) {
      g.setElements(l);
    }

    parseAttributes(g, element);

    return g;
  }

  /**
   * Wildcard elements carry occurrence bounds, unlike attribute wildcards.
   */
  protected XsdAny parseAny(Element element) {
    XsdAny a = new XsdAny();
    parseOccurs(a, element);
    parseAnyBase(a, element);
    return a;
  }

  protected AnyAttribute parseAnyAttribute(Element element) {
    AnyAttribute a = new AnyAttribute();
    parseAnyBase(a, element);
    return a;
  }

  /**
   * Non-XSD children return null. Every unmatched XSD name goes to parseElementList, which returns
   * null for non-compositors such as annotation.
   */
  protected XsdElementBase parseElementBase(Element element, Schema schema) {
    if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(element.getNamespaceURI())) {
      return null;
    }
    String nodeName = element.getLocalName();
    switch (nodeName) {
      case "element":
        return parseElement(element, schema);
      case "group":
        return parseGroup(element, schema);
      case "any":
        return parseAny(element);
      default:
        return parseElementList(element, schema);
    }
  }

  /**
   * Any other child, including compositors and annotations, returns null so that attribute parsing
   * can scan a mixed list of children.
   */
  protected XsdAttributeBase parseAttributeBase(Element element, Schema schema) {
    if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(element.getNamespaceURI())) {
      return null;
    }
    String nodeName = element.getLocalName();
    switch (nodeName) {
      case "attribute":
        return parseAttribute(element, schema);
      case "attributeGroup":
        return parseAttributeGroup(element, schema);
      case "anyAttribute":
        return parseAnyAttribute(element);
      default:
        return null;
    }
  }

  /**
   * Adds attributes in document order and ignores particles, so it can run on the same element
   * that parseElements reads.
   */
  protected void parseAttributeList(XsdAttributeList l, Element element, Schema schema) {
    XmlUtils.eachChildElement(element, (e) -> {
      XsdAttributeBase o = parseAttributeBase(e, schema);
      if (o != null) {
        l.addAttribute(o);
      }
    });
  }

  protected AttributeGroup parseAttributeGroup(Element element, Schema schema) {
    AttributeGroup g = getRef(element, AttributeGroup.class);
    if (g != null) {
      return g;
    }

    g = new AttributeGroup();
    g.setTargetNamespace(schema.getTargetNamespace());
    g.setName(element.getAttribute("name"));

    parseAttributeList(g, element, schema);

    parseAttributes(g, element);

    return g;
  }

  /**
   * Collects attributes in a non-empty namespace other than the XSD one. It returns null rather
   * than an empty list when there are none, so callers test for null.
   */
  protected List<ExtendedAttribute> parseAttributes(Element element) {
    List<ExtendedAttribute> extendedAttributes = null;
    NamedNodeMap attributes = element.getAttributes();
    int length = attributes.getLength();
    for (int i = 0; i < length; i++) {
      Node item = attributes.item(i);

      if (!(item instanceof Attr)) {
        continue;
      }

      String namespaceURI = item.getNamespaceURI();
      if (StringUtils.isEmpty(namespaceURI)) {
        continue;
      }

      if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(namespaceURI)) {
        continue;
      }

      String localName = item.getLocalName();
      String stringValue = item.getNodeValue();
      Object value = null;

      try {
        // The value is typed only when Xsds knows a schema for that namespace and it declares the
        // attribute with a base or simple type; otherwise value stays null.
        Schema schema = Xsds.getSchemaForNamespace(namespaceURI);
        if (schema != null) {
          XsdAttribute attribute = schema.getXsdObject(localName, XsdAttribute.class);
          if (attribute != null) {
            XsdType type = attribute.getType();
            if (type instanceof XsdBaseType) {
              value = ((XsdBaseType) type).getValue(stringValue, element);
            } else if (type instanceof SimpleType) {
              value = ((SimpleType) type).getValue(stringValue, element);
            }
          }
        }
      } catch (Exception e) {
        ExceptionUtils.wrapException(e);
      }

      ExtendedAttribute attr = new ExtendedAttribute(namespaceURI, localName, value);

      // Besides an already typed QName, any raw text with a colon after its first character is
      // tried as a prefixed name. "tns:Foo" is resolved, ":foo" is skipped, and failed resolutions
      // are ignored.
      if (value instanceof QName) {
        attr.setQNameValue((QName) value);
      } else {
        int index = stringValue.indexOf(':');
        if (index > 0) {
          try {
            attr.setQNameValue(XmlUtils.getQName(stringValue, element));
          } catch (Exception e) {
          }
        }
      }

      if (extendedAttributes == null) {
        extendedAttributes = new ArrayList<>();
      }
      extendedAttributes.add(attr);
    }

    return extendedAttributes;
  }

  /**
   * When the element has no extended attributes, any list already on o is left untouched.
   */
  protected void parseAttributes(AbstractXsdObject o, Element element) {
    List<ExtendedAttribute> extendedAttributes = parseAttributes(element);
    if (extendedAttributes != null) {
      o.setExtendedAttributes(extendedAttributes);
    }
  }

  protected void parseAnyBase(XsdAnyBase a, Element element) {
    String nameSpace = element.getAttribute("namespace");
    if (!StringUtils.isEmpty(nameSpace)) {
      a.setNamespace(nameSpace);
    }

    String processContentsStr = element.getAttribute("processContents");
    if (!StringUtils.isEmpty(processContentsStr)) {
      try {
        // An unrecognised processContents value is ignored, leaving the wildcard's default.
        ProcessContents processContents = ProcessContents.valueOf(processContentsStr);
        if (processContents != null) {
          a.setProcessContents(processContents);
        }
      } catch (IllegalArgumentException e) {
      }
    }
  }

  /**
   * Skipped when there is no namespace or when that namespace is already registered, so each
   * namespace is loaded once. A URL that Xsds maps for the namespace takes precedence over
   * schemaLocation. The loaded schema is added only if its target namespace matches the one
   * declared by the import.
   */
  protected void parseImport(Element element) {
    String namespace = element.getAttribute("namespace");
    if (StringUtils.isEmpty(namespace)) {
      return;
    }

    if (schemas.getSchema(namespace) != null) {
      return;
    }

    String importUrl = Xsds.getUrl(namespace);
    if (StringUtils.isEmpty(importUrl)) {
      importUrl = element.getAttribute("schemaLocation");
    }

    if (!StringUtils.isEmpty(importUrl)) {
      importUrl = ImportUtils.getUrl(importUrl, url);
      try {
        Schema schema = Xsds.getSchema(importUrl);
        if (namespace.equals(schema.getTargetNamespace())) {
          schemas.add(schema);
        }
      } catch (Exception e) {
        ExceptionUtils.wrapException(e);
      }
    }
  }

  /**
   * The included document's children are parsed into the same Schema, so they take the including
   * schema's namespace and form defaults. The stream is closed before parsing, and url points at
   * the included location so that nested relative locations resolve from it.
   */
  protected void parseInclude(Element element, Schema schema) {
    String importUrl = element.getAttribute("schemaLocation");
    if (!StringUtils.isEmpty(importUrl)) {
      importUrl = ImportUtils.getUrl(importUrl, url);
      String old = url;
      try {
        InputStream in = IOUtils.getURL(importUrl, Schema.class).openStream();
        Document document;
        try {
          document = XmlUtils.createDocument(in);
        } finally {
          IOUtils.close(in);
        }

        this.url = importUrl;
        parseSchema(document.getDocumentElement(), schema);
      } catch (Exception e) {
        ExceptionUtils.wrapException(e);
      } finally {
        url = old;
      }
    }
  }

}
