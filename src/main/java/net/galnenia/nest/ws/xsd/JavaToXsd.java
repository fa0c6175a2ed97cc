package net.galnenia.nest.ws.xsd;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.validate.annotation.Require;
import net.galnenia.nest.ws.Namespaces;

public class JavaToXsd {

    public static final String DEFAULT = "##default";

    protected Schemas schemas;
    private String defaultNamespace;

    protected Map<Class<?>, AbstractXsdType> xsdTypes = new HashMap<>();

    protected Map<XsdType, AbstractXsdType> arrayTypes = new HashMap<>();

    protected Map<Class<?>, XsdElement> elements = new HashMap<>();

    protected XsdEncoding encoding;

    public JavaToXsd() {
    }

    public String getDefaultNamespace() {
        return defaultNamespace;
    }

    public void setDefaultNamespace(String defaultNamespace) {
        this.defaultNamespace = defaultNamespace;
    }

    public XsdEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(XsdEncoding encoding) {
        this.encoding = encoding;
    }

    public Schema getSchema(String targetNamespace) {
        Schemas schemas = getSchemas();
        Schema schema = schemas.getSchema(targetNamespace);
        if (schema == null) {
            schema = new Schema();
            schema.setTargetNamespace(targetNamespace);

            schemas.add(schema);
        }
        return schema;
    }

    public Schemas getSchemas() {
        if (this.schemas == null) {
            this.schemas = new Schemas();
        }
        return schemas;
    }

    public void setSchemas(Schemas schemas) {
        this.schemas = schemas;
    }

    public XsdType getXsdType(Type type) {
        Class<?> c = BeanUtils.toClass(type);

        Type elementType = null;

        if (Collection.class.isAssignableFrom(c)) {
            elementType = BeanUtils.getCollectionElementType(type);
        } else if (c.isArray()) {
            elementType = BeanUtils.getArrayElementType(type);
        }

        if (elementType != null) {
            XsdType elementXsdType = getXsdType(elementType);
            AbstractXsdType arrayType = arrayTypes.get(elementXsdType);
            if (arrayType == null) {
                arrayType = getArrayType(elementXsdType);

                String name = getArrayTypeName(elementXsdType.getName());
                if (!StringUtils.isEmpty(name)) {
                    String namespace = elementXsdType.getTargetNamespace();

                    Schema schema = null;

                    if (!"http://www.w3.org/2001/XMLSchema".equals(namespace)
                            && StringUtils.isEmpty(Xsds.getUrl(namespace))) {

                        schema = getSchemas().getSchema0(namespace);
                    }

                    if (schema == null) {
                        namespace = this.defaultNamespace;
                    }

                    arrayType.setTargetNamespace(namespace);
                    arrayType.setName(name);
                    getSchema(namespace).addXsdObject(arrayType);
                }

                arrayTypes.put(elementXsdType, arrayType);
            }
            return arrayType;
        } else {
            return getXsdType(c);
        }
    }

    public XsdType getXsdType(Class<?> c) {
        XsdType baseType = getBaseType(c);
        if (baseType != null) {
            return baseType;
        }

        if (c == Object.class) {
            return ComplexType.createAny(true);
        }

        if (Map.class.isAssignableFrom(c)) {
            return ComplexType.createAny(false);
        }

        AbstractXsdType xsdType = xsdTypes.get(c);
        if (xsdType != null) {
            return xsdType;
        }

        xsdType = classToXsdType(c);
        if (xsdType != null) {

            QName qName = getQName(c);
            String namespace = qName.getNamespaceURI();
            String name = qName.getLocalPart();

            if (!StringUtils.isEmpty(namespace) && !StringUtils.isEmpty(name)) {
                xsdType.setTargetNamespace(namespace);
                xsdType.setName(name);
                getSchema(namespace).addXsdObject(xsdType);
            }

            xsdTypes.put(c, xsdType);
        }

        return xsdType;
    }

    protected XsdType getBaseType(Class<?> c) {
        if (encoding != null) {
            XsdType baseType = encoding.getBaseType(c);
            if (baseType != null) {
                return baseType;
            }
        }
        return XsdBaseType.forJavaType(c);
    }

    protected AbstractXsdType classToXsdType(Class<?> c) {
        if (c.isEnum()) {
            return enumToSimpleType((Class<? extends Enum>) c);
        } else {
            return classToComplexType(c);
        }
    }

    protected SimpleType enumToSimpleType(Class<? extends Enum> c) {
        Class<?> type = String.class;
        XmlEnum xmlEnum = c.getAnnotation(XmlEnum.class);
        if (xmlEnum != null) {
            type = xmlEnum.value();
        }
        XsdBaseType baseType = XsdBaseType.forJavaType(type);

        if (baseType == null) {
            throw new IllegalArgumentException(
                    "not xsd type for " + type.getName() + " with enum " + c.getName());
        }

        SimpleType simpleType = new SimpleType();
        simpleType.setBase(baseType);

        List<String> enumerations = new ArrayList<>();

        Field[] fields = c.getDeclaredFields();
        for (Field field : fields) {
            if (field.getType() == c && Modifier.isStatic(field.getModifiers())) {

                String value = null;
                XmlEnumValue xmlEnumValue = field.getAnnotation(XmlEnumValue.class);
                if (xmlEnumValue != null) {
                    value = xmlEnumValue.value();
                }

                if (StringUtils.isEmpty(value)) {
                    try {
                        Object enumValue = field.get(null);
                        value = ((Enum) enumValue).name();
                    } catch (Exception ex) {
                        ExceptionUtils.wrapException(ex);
                    }
                }
                enumerations.add(value);
            }
        }

        simpleType.setEnumerations(enumerations);

        return simpleType;
    }

    protected ComplexType classToComplexType(Class<?> c) {
        ComplexType complexType = new ComplexType();
        xsdTypes.put(c, complexType);

        Class<?> superclass = c.getSuperclass();
        if (superclass != null && superclass != Object.class) {
            complexType.setExtension(getXsdType(superclass));
        }

        XsdElementList elementList = new XsdElementList();
        complexType.setElements(elementList);

        String[] propOrder = null;

        XmlType xmlType = c.getAnnotation(XmlType.class);
        if (xmlType != null) {
            propOrder = xmlType.propOrder();
        }

        if (propOrder == null || propOrder.length == 0 || (propOrder.length == 1 && "".equals(propOrder[0]))) {
            elementList.setOrder(XsdOrder.all);

            try {
                List<PropertyInfo> properties = BeanUtils.getProperties(c, BeanUtils.WRITABLEPROPERTIES);

                for (PropertyInfo property : properties) {
                    if (property.getAnnotation(XmlValue.class) != null) {
                        // a property holding the text value makes the content mixed
                        complexType.setMixed(true);
                    } else {
                        Method getter = property.getGetter();
                        if (getter.getDeclaringClass() == c) {
                            complexType.addMember(toXsdMember(property));
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
            }
        } else {
            elementList.setOrder(XsdOrder.sequence);
            for (String s : propOrder) {
                PropertyInfo property = null;
                try {
                    property = BeanUtils.getProperty(c, s);
                } catch (NoSuchMethodException ex) {

                }
                if (property != null) {
                    if (property.getAnnotation(XmlValue.class) != null) {
                        complexType.setMixed(true);
                    } else {
                        complexType.addMember(toXsdMember(property));
                    }
                }
            }
        }
        return complexType;
    }

    public XsdMember toXsdMember(PropertyInfo property) {
        return toXsdMember(property, property.getName(), property.getGType());
    }

    public XsdMember toXsdMember(AnnotatedElement annotatedElement, String nodeName, Type type) {
        XsdMember xsdMember;
        String name = null;
        XmlAttribute xmlAttribute = annotatedElement.getAnnotation(XmlAttribute.class);

        XsdType xsdType = null;

        if (xmlAttribute != null) {
            XsdAttribute xsdAttribute = new XsdAttribute();
            xsdMember = xsdAttribute;

            name = xmlAttribute.name();
            if (xmlAttribute.required()) {
                xsdAttribute.setUse(XsdUse.required);
            } else {
                xsdAttribute.setUse(XsdUse.optional);
            }
        } else {

            boolean array = false;
            XmlElements xmlElements = annotatedElement.getAnnotation(XmlElements.class);

            Class<?> c = BeanUtils.toClass(type);

            if (xmlElements != null) {
                XsdElementList xsdElementList = new XsdElementList();
                xsdElementList.setOrder(XsdOrder.choice);
                if (c.isArray() || Collection.class.isAssignableFrom(c)) {
                    xsdElementList.setMaxOccurs(-1);
                }

                for (XmlElement xmlElementItem : xmlElements.value()) {
                    XsdElement xsdElementItem = new XsdElement();
                    xsdElementItem.setName(xmlElementItem.name());
                    xsdElementItem.setNillable(xmlElementItem.nillable());
                    xsdElementItem.setNillable(false);
                    xsdElementItem.setType(getXsdType(xmlElementItem.type()));

                    xsdElementList.addElement(xsdElementItem);
                }

                XmlElementWrapper wrapper = annotatedElement.getAnnotation(XmlElementWrapper.class);
                if (wrapper != null) {
                    if (StringUtils.isEmpty(wrapper.name())) {
                        return xsdElementList;
                    } else {
                        name = wrapper.name();
                    }
                } else {
                    ComplexType complexType = new ComplexType();
                    complexType.setElements(xsdElementList);

                    xsdType = complexType;
                }

            } else if (c.isArray() || Collection.class.isAssignableFrom(c)) {

                XmlElementWrapper wrapper = annotatedElement.getAnnotation(XmlElementWrapper.class);
                if (wrapper != null) {
                    if (StringUtils.isEmpty(wrapper.name())) {
                        Type elementType = null;
                        if (Collection.class.isAssignableFrom(c)) {
                            elementType = BeanUtils.getCollectionElementType(type);
                        } else if (c.isArray()) {
                            elementType = BeanUtils.getArrayElementType(type);
                        }

                        xsdType = getXsdType(elementType);

                        array = true;
                    } else {
                        name = wrapper.name();
                    }
                }
            }

            XsdElement xsdElement = new XsdElement();
            xsdMember = xsdElement;

            if (array) {
                xsdElement.setMaxOccurs(-1);
            }

            XmlElement xmlElement = annotatedElement.getAnnotation(XmlElement.class);

            if (xmlElement != null) {
                name = xmlElement.name();

                xsdElement.setNillable(xmlElement.nillable());

                String defaultValue = xmlElement.defaultValue();
                if (!"\u0000".equals(defaultValue)) {
                    xsdElement.setDefaultValue(defaultValue);
                }

                if (!xmlElement.required()) {
                    xsdElement.setMinOccurs(0);
                }
            } else {
                xsdElement.setMinOccurs(0);//default optional parm
                WebParam webParam = annotatedElement.getAnnotation(WebParam.class);
                if (webParam != null) {
                    name = webParam.name();//webservice param name
                }
            }
        }

        if (xsdMember instanceof XsdNode) {
            XsdNode xsdNode = (XsdNode) xsdMember;

            if (StringUtils.isEmpty(name) || DEFAULT.equals(name)) {
                name = nodeName;
            }

            xsdNode.setName(name);

            if (xsdType == null) {
                xsdType = getXsdType(type);

                if (xsdType instanceof XsdBaseType || xsdType instanceof SimpleType) {
                    XsdType restrictionType = getRestrictionType(xsdType, annotatedElement);
                    if (restrictionType != null) {
                        xsdType = restrictionType;
                    }
                }
            }

            xsdNode.setType(xsdType);
        }

        return xsdMember;
    }

    protected XsdType getRestrictionType(XsdType xsdType, AnnotatedElement annotatedElement) {
        return JavaToXsdUtils.getRestrictionType(xsdType, annotatedElement);
    }

    protected String getArrayItemName(XsdType xsdType) {
        return "item";
    }

    protected AbstractXsdType getArrayType(XsdType xsdType) {
        String itemName = getArrayItemName(xsdType);

        if (encoding != null) {
            AbstractXsdType arrayType = encoding.getArrayType(xsdType, itemName);
            if (arrayType != null) {
                return arrayType;
            }
        }

        return JavaToXsdUtils.getArrayType(xsdType, itemName);
    }

    protected String getArrayTypeName(String name) {
        return "ArrayOf_" + name;
    }

    public boolean isRequired(AnnotatedElement annotatedElement) {
        XmlElement xmlElement = annotatedElement.getAnnotation(XmlElement.class);
        if (xmlElement != null) {
            return xmlElement.required();
        } else {
            Require require = annotatedElement.getAnnotation(Require.class);
            return require != null;
        }
    }

    public QName getQName(Class<?> c) {
        String namespace = null;
        String name = null;

        XmlType xmlType = c.getAnnotation(XmlType.class);
        if (xmlType != null) {
            namespace = xmlType.namespace();
            name = xmlType.name();
        }

        if (name == null || DEFAULT.equals(name)) {
            name = c.getSimpleName();
        }

        if (namespace == null || DEFAULT.equals(namespace)) {
            namespace = getDefaultNamespace(c);
        }

        if (StringUtils.isEmpty(defaultNamespace)) {
            defaultNamespace = namespace;
        }

        return new QName(namespace, name);
    }

    protected String getDefaultNamespace(Class<?> c) {
        return Namespaces.getDefaultNamespace(c);
    }

    public XsdElement createElement(Class<?> c) {
        XsdElement xsdElement = elements.get(c);
        if (xsdElement != null) {
            return xsdElement;
        }

        XsdType xsdType = getXsdType(c);

        String namespace = null, name = null;

        XmlRootElement rootElement = c.getAnnotation(XmlRootElement.class);
        if (rootElement != null) {
            namespace = rootElement.namespace();
            name = rootElement.name();
        }

        if (StringUtils.isEmpty(namespace) || DEFAULT.equals(namespace)) {
            namespace = xsdType.getTargetNamespace();
        }

        if (StringUtils.isEmpty(name) || DEFAULT.equals(name)) {
            name = StringUtils.firstLetterLower(xsdType.getName());
        }

        Schema schema = getSchema(namespace);

        name = schema.getName(name, XsdElement.class);

        xsdElement = new XsdElement();
        xsdElement.setName(name);
        xsdElement.setType(xsdType);

        schema.addXsdObject(xsdElement);

        elements.put(c, xsdElement);

        return xsdElement;
    }
}
