/*
 * Turns parsed XML Schema complex types into Java class models held in a shared ToJava, which
 * writes them out later through save. generateClasses hands each complex type of a schema to
 * generateClass, which registers the class and then lets generateFields add a field per attribute,
 * element or choice group. getTypeName maps each field's XSD type to a Java type name and calls
 * back into generateClass for nested complex types. The optional Schemas set through setSchemas is
 * read only to resolve item types of arrays whose item is a wildcard.
 */
package net.galnenia.nest.ws.xsd;

import java.io.IOException;
import java.util.List;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.ws.ToJava;
import net.galnenia.nest.ws.ToJava.ClassObj;
import net.galnenia.nest.ws.ToJava.FieldObj;

public class XsdToJava {
	/**
	 * Holds the generated classes; generateClass looks classes up here by package and name before
	 * creating a new one.
	 */
	private ToJava toJava;
	/**
	 * May stay null; then array items given as a wildcard get no item type.
	 */
	private Schemas schemas;

	public XsdToJava(ToJava toJava) {
		this.toJava = toJava;
	}

	public XsdToJava() {
		this(new ToJava());
	}

	public ToJava getToJava() {
		return toJava;
	}

	public Schemas getSchemas() {
		return schemas;
	}

	public void setSchemas(Schemas schemas) {
		this.schemas = schemas;
	}

	/**
	 * Only complex types produce classes here; simple types become Java types only when a field
	 * refers to them.
	 */
	public void generateClasses(Schema schema) {
		for (XsdObject t : schema.getObjects()) {
			if (t instanceof ComplexType) {
				generateClass((ComplexType) t);
			}
		}
	}

	/**
	 * Returns a Java type name for an XSD type, or null when none can be worked out; generateField
	 * then adds no field, and generateChoiceField falls back to Object.
	 */
	public String getTypeName(XsdType xsdType) {
		// A link type is replaced by the type it points to before any other check.
		if (xsdType instanceof XsdLinkType) {
			xsdType = ((XsdLinkType) xsdType).getRealType();
		}
		if (xsdType instanceof XsdBaseType) {
			Class t = ((XsdBaseType) xsdType).toJavaType();
			// Arrays use the canonical form, e.g. byte[] rather than [B; java.lang types drop
			// their package, so String stays String; other classes keep their full name.
			if (t.isArray()) {
				return t.getCanonicalName();
			} else if ("java.lang".equals(t.getPackage().getName())) {
				return t.getSimpleName();
			} else {
				return t.getName();
			}
		} else if (xsdType instanceof SimpleType) {
			// A simple type maps through its base type; with no base type the method falls through
			// to null.
			XsdBaseType baseType = ((SimpleType) xsdType).getBaseType();
			if (baseType != null) {
				return getTypeName(baseType);
			}
		} else if (xsdType instanceof ComplexType) {
			// The shared ANY instance is matched by identity and maps to Object.
			if (xsdType == ComplexType.ANY) {
				return "Object";
			}
			ComplexType complexType = (ComplexType) xsdType;
			XsdElementBase arrayItem = complexType.getArrayItemElement();
			// A type wrapping a repeated item becomes a list of the item type, e.g. an item whose
			// type maps to String gives java.util.List<String>.
			if (arrayItem != null) {
				XsdType arrayType = null;
				if (arrayItem instanceof XsdElement) {
					arrayType = ((XsdElement) arrayItem).getType();
				} else if (arrayItem instanceof XsdAny) {
					if (schemas != null) {
						arrayType = XsdSerializeConfig.getArrayItemType(complexType, schemas);
					}
				}
				if (arrayType != null) {
					String itemTypeName = getTypeName(arrayType);
					// When the item type cannot be named, the wrapper gets no type at all rather
					// than a class of its own.
					if (StringUtils.isEmpty(itemTypeName)) {
						return null;
					}
					return "java.util.List<" + itemTypeName + ">";
				}
			}
		
			// A generated or already registered class wins; the cases below apply only when
			// generateClass returns null, that is for an anonymous type with no fields or a type
			// derived from a non-complex type.
			ClassObj t = generateClass(complexType);
			if (t != null) {
				return t.getFulleName();
			}
			// Element wildcard content becomes Object for mixed types and a string-keyed map
			// otherwise.
			if (complexType.isAnyElement()) {
				if (complexType.isMixed()) {
					return "Object";
				} else {
					return "java.util.Map<String,Object>";
				}
			}
			// A type derived from a simple type takes that type's name, with extension checked
			// before restriction.
			XsdType extension = complexType.getExtension();
			if (extension != null) {
				return getTypeName(extension);
			}
			XsdType restriction = complexType.getRestriction();
			if (restriction != null) {
				return getTypeName(restriction);
			}
			// A type with only an attribute wildcard is mapped the same way as element wildcards.
			if (complexType.isAnyAttribute()) {
				if (complexType.isMixed()) {
					return "Object";
				} else {
					return "java.util.Map<String,Object>";
				}
			}
		}
		return null;
	}

	/**
	 * Joins the choice's element names with _or_, adds _list when maxOccurs is negative
	 * (unbounded), then appends 1, 2, … until the name is free in the class; e.g. an unbounded
	 * choice of a and b with a_or_b_list already taken gives a_or_b_list1.
	 */
	public String getChoiceFiledName(XsdElementList choice, ClassObj fromClass) {
		StringBuilder fieldName = new StringBuilder();
		for (XsdElement e : choice.getChoiceElements()) {
			if (fieldName.length() > 0) {
				fieldName.append("_or_");
			}
			fieldName.append(e.getName());
		}
		if (choice.getMaxOccurs() < 0) {
			fieldName.append("_list");
		}
		String v = fieldName.toString();
		int i = 1;
		String _v = v;
		FieldObj t;
		while ((t = fromClass.getField(_v)) != null) {
			_v = v + i++;
		}
		return _v;
	}

	public FieldObj generateChoiceField(String firstName, XsdElementList choice, ClassObj fromClass) {
		ComplexType superType = choice.getChoiceSuperType();
		String type = getTypeName(superType);
		if (StringUtils.isEmpty(type)) {
			type = "Object";
		}
		if (choice.getMaxOccurs() < 0) {
			type = "java.util.List<" + type + ">";
		}
		// found marks the first entry, so the separator is written only between entries.
		boolean found = true;
		fromClass.addImport("javax.xml.bind.annotation.XmlElements");
		fromClass.addImport("javax.xml.bind.annotation.XmlElement");

		StringBuilder value = new StringBuilder("@XmlElements({");

		for (XsdElement e : choice.getChoiceElements()) {
			String etype = fromClass.getSimpleTypeName(getTypeName(e.getType()));
			if (found) {
				found = false;
			} else {
				// The line break and indent put each @XmlElement on its own line in the written
				// source.
				value.append(",\r\n            ");
			}
			value.append("@XmlElement(name = \"").append(e.getName()).append("\", type = ").append(etype)
					.append(".class)");
		}
		value.append("})");

		FieldObj field = new FieldObj(firstName, type);
		field.setAnnotation(value.toString());
		fromClass.addField(field);
		return field;
	}

	/**
	 * Returns the class's existing field of the same name instead of adding another, so a name met
	 * twice, such as an element named like an attribute, gives one field.
	 */
	public FieldObj generateField(XsdNode xsdNode, ClassObj fromClass) {
		String name = xsdNode.getName();
		FieldObj field = fromClass.getField(name);
		if (field != null) {
			return field;
		}
		// Nodes declared in the XML Schema namespace itself produce no field.
		if ("http://www.w3.org/2001/XMLSchema".equals(xsdNode.getTargetNamespace())) {
			return null;
		}

		String type;
		XsdType xsdType = xsdNode.getType();
		// A choice type becomes a single choice field under the node's own name instead of a
		// class.
		if (xsdType instanceof ComplexType) {
			if (((ComplexType) xsdType).isChoice()) {
				return generateChoiceField(name, ((ComplexType) xsdType).getChoice(), fromClass);
			}
		}
		type = getTypeName(xsdType);
		if (StringUtils.isEmpty(type)) {
			return null;
		}
		if (xsdNode instanceof XsdElement) {
			XsdElement element = (XsdElement) xsdNode;
			// Negative maxOccurs marks an unbounded element, so the field type becomes a list.
			if (element.getMaxOccurs() < 0) {
				type = "java.util.List<" + type + ">";
			}
		}
		field = new FieldObj(name, type);
		fromClass.addField(field);
		return field;
	}

	/**
	 * Reuses a class already registered under the same package and name; an anonymous type takes
	 * the first free name Data1, Data2, …, so with Data1 taken it becomes Data2. Returns null for
	 * a type derived from a non-complex type and for an anonymous type left without fields.
	 */
	public ClassObj generateClass(ComplexType xsd) {
		String namespace = xsd.getTargetNamespace();
		String packageName = toJava.getPackageName(namespace);
		String name = xsd.getName();
		// _name keeps the schema name so an anonymous type is still recognised after a generated
		// name is assigned.
		String _name = name;
		if (StringUtils.isEmpty(name)) {
			String dname = "Data";
			int i = 1;
			do {
				name = dname + (i++);
			} while (toJava.getClass(packageName, name) != null);
		} else {
			ClassObj t = toJava.getClass(packageName, name);
			if (t != null) {
				return t;
			}
		}
		ClassObj cls = new ClassObj(packageName, name);
		// Extension is preferred over restriction as the parent type.
		XsdType t = xsd.getExtension();
		if (t == null) {
			t = xsd.getRestriction();
		}
		if (t instanceof ComplexType) {
			ClassObj superClass = generateClass((ComplexType) t);
			if (superClass != null) {
				// A parent with fields becomes the superclass; a parent without fields is listed
				// as an interface instead.
				if (!CollectionUtils.isEmpty(superClass.getFields())) {
					cls.setSuperclass(superClass.getFulleName());
				} else {
					cls.setInterfaces(new String[] { superClass.getFulleName() });
				}
			}
		} else if (t != null) {
			// No class for a type derived from a simple type; getTypeName then falls back to that
			// type's name.
			return null;
		}
		// Registered before its fields are built, so a field of this same type finds it, and an
		// anonymous type inside takes another name.
		toJava.addClass(cls);
		generateFields(xsd, cls);
		// An anonymous type with no fields is dropped again.
		if (StringUtils.isEmpty(_name) && (cls.getFields() == null || cls.getFields().isEmpty())) {
			toJava.getClassObjs().remove(cls);
			return null;
		}
		return cls;
	}

	/**
	 * Adds fields in order: attributes, then elements and choice groups, then a text field for
	 * mixed content; the order decides which node keeps a name shared with another.
	 */
	public void generateFields(ComplexType xsd, ClassObj cls) {
		List<XsdAttribute> attributes = xsd.getAllAttributes(true);
		if (attributes != null) {
			for (XsdAttribute attribute : attributes) {
				generateField(attribute, cls);
			}
		}

		// Elements are read only when the content model is an element list; nested lists that are
		// not choices add nothing.
		if (xsd.getElements() instanceof XsdElementList) {
			List<XsdElementBase> elements = xsd.getAllElements(true);
			if (elements != null) {
				for (XsdElementBase e : elements) {
					if (e instanceof XsdElement) {
						generateField((XsdElement) e, cls);
					} else if (e instanceof XsdElementList) {
						XsdElementList list = (XsdElementList) e;
						if (list.isChoice()) {
							generateChoiceField(getChoiceFiledName(list, cls), list, cls);
						}
					}
				}
			}
		}
		// Mixed content adds an @XmlValue String field named value, or content, content1, … when
		// that is taken; e.g. with value and content both used the field is content1.
		if (xsd.isMixed()) {
			String name = "value";
			if (cls.getField(name) != null) {
				String _name = "content";
				name = _name;
				int i = 1;
				while (cls.getField(name) != null) {
					name = _name + (i++);
				}
			}
			FieldObj field = new FieldObj(name, "String");
			field.setAnnotation("@XmlValue");
			cls.addImport("javax.xml.bind.annotation.XmlValue");
			cls.addField(field);
		}
	}

	/**
	 * Delegates writing the collected classes to toJava.
	 */
	public void save(String outdir) throws IOException {
		toJava.save(outdir);
	}
}
