/*
 * Registry that resolves XSD components by namespace and local name. Schemas are registered with
 * add, and an optional default schema serves components that have no namespace. Lookups run
 * getXsdObject, then getSchema, then getSchema0. getSchema0 searches only the local list, and
 * getSchema falls back to Xsds.getSchemaForNamespace for non-empty namespaces. getXsdType resolves
 * the XSD namespace itself through XsdBaseType, and for any other unresolved type it returns an
 * XsdLinkType that is bound to this registry.
 */
package net.galnenia.nest.ws.xsd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;

public class Schemas {
    /**
     * Searched in insertion order, so when two schemas share a target namespace, the one added
     * first is returned.
     */
    private List<Schema> schemas = new ArrayList<>();
    /**
     * Default schema, returned by getSchema0 for an empty namespace before the list is searched.
     */
    private Schema schema;

    public List<Schema> getSchemas() {
        return schemas;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    /**
     * Looks only at this registry and gives null for the XSD namespace or when no schema matches;
     * callers that need the external fallback use getSchema.
     */
    public Schema getSchema0(String targetNamespace) {
        if(XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(targetNamespace)) {
            //内置
            return null;
        }
        if(StringUtils.isEmpty(targetNamespace)) {
            //无定义
            if(this.schema!=null)
                return this.schema;
            // An empty namespace is normalized to "" so the equals call in the loop always has a
            // non-null receiver.
            targetNamespace = "";
        }

        for(Schema schema : schemas) {
            if(targetNamespace.equals(schema.getTargetNamespace()))
                return schema;
        }
        return null;
    }

    /**
     * Namespaces that are missing locally are fetched through Xsds.getSchemaForNamespace. Any
     * exception from that call goes to ExceptionUtils.wrapException, and null is returned if that
     * call comes back.
     */
    public Schema getSchema(String targetNamespace) {
        Schema schema0 = getSchema0(targetNamespace);
        if(schema0!=null)
            return schema0;
        if(!StringUtils.isEmpty(targetNamespace)) {
            try {
                return Xsds.getSchemaForNamespace(targetNamespace);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            }
        }
        return null;
    }

    public void add(Schema schema) {
        schemas.add(schema);
    }

    public XsdObject getXsdObject(QName qName) {
        return getXsdObject(qName.getNamespaceURI(),qName.getLocalPart(),null);
    }

    public XsdObject getXsdObject(String targetNamespace, String name) {
        return getXsdObject(targetNamespace,name,null);
    }

    public <T extends XsdObject> T getXsdObject(QName qName, Class<T> type) {
        return getXsdObject(qName.getNamespaceURI(),qName.getLocalPart(),type);
    }

    /**
     * The type argument is null in the untyped overloads, and a missing schema yields null without
     * calling Schema.getXsdObject.
     */
    public <T extends XsdObject> T getXsdObject(String targetNamespace, String name, Class<T> type) {
        Schema schema = getSchema(targetNamespace);
        return schema!=null ? schema.getXsdObject(name,type) : null;
    }

    public XsdType getXsdType(QName qName) {
        return getXsdType(qName.getNamespaceURI(),qName.getLocalPart());
    }

    public XsdType getXsdType(String targetNamespace, String name) {
        // XSD built-ins never reach the registry: anyType maps to ComplexType.ANY, and every other
        // name goes to XsdBaseType.getType, so "int" gives Int.
        if(XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(targetNamespace)) {
            if("anyType".equals(name))
                return ComplexType.ANY;
            return XsdBaseType.getType(name);
        } else {
            XsdType type = getXsdObject(targetNamespace,name,XsdType.class);
            if(type!=null)
                return type;

            // An unresolved type in another namespace is never null here; a placeholder carrying
            // the name, the namespace and this registry is returned instead.
            XsdLinkType linkType = new XsdLinkType();
            linkType.setName(name);
            linkType.setTargetNamespace(targetNamespace);

            linkType.setSchemas(this);
            return linkType;
        }

    }

    public XsdElement getXsdElement(QName qName) {
        return getXsdElement(qName.getNamespaceURI(),qName.getLocalPart());
    }

    public XsdElement getXsdElement(String targetNamespace, String name) {
        return getXsdObject(targetNamespace,name,XsdElement.class);
    }

    public XsdAttribute getXsdAttribute(QName qName) {
        return getXsdAttribute(qName.getNamespaceURI(),qName.getLocalPart());
    }

    public XsdAttribute getXsdAttribute(String targetNamespace, String name) {
        return getXsdObject(targetNamespace,name,XsdAttribute.class);
    }

}
