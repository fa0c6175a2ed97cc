package net.galnenia.nest.ws.xsd;

import javax.xml.namespace.QName;

/**
 * An attribute from a foreign namespace on a schema item, such as wsdl:arrayType. The value is
 * typed when its schema is known; a prefixed value is also kept as a QName.
 */
public class ExtendedAttribute {
    private String namespace;
    private String name;
    private Object value;
    private QName qNameValue;

    /**
     * Only the three-argument constructor sets value, because value has no setter.
     */
    public ExtendedAttribute() {
    }

    /**
     * qNameValue is left null; set it separately for a prefixed value.
     */
    public ExtendedAttribute(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public QName getQNameValue() {
        return qNameValue;
    }

    public void setQNameValue(QName qNameValue) {
        this.qNameValue = qNameValue;
    }
}
