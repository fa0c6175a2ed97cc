/*
 * Implements XsdEncoding for the SOAP encoding namespace by mapping Java base types and array
 * types onto definitions in the SOAP encoding schema. That schema is loaded through Xsds from the
 * classpath resource registered in the static block. getArrayType builds a restriction of the
 * schema's Array type carrying a soapenc:arrayType attribute whose wsdl:arrayType value names the
 * item type with a "[]" suffix. getArrayItemType reads that same shape back to recover the item
 * type. Static initializers run in textual order, so the registration happens before INSTANCE
 * exists.
 */
package net.galnenia.nest.ws.soap;

import javax.xml.namespace.QName;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.xsd.AbstractXsdType;
import net.galnenia.nest.ws.xsd.ComplexType;
import net.galnenia.nest.ws.xsd.ExtendedAttribute;
import net.galnenia.nest.ws.xsd.Schema;
import net.galnenia.nest.ws.xsd.Schemas;
import net.galnenia.nest.ws.xsd.XsdAttribute;
import net.galnenia.nest.ws.xsd.XsdBaseType;
import net.galnenia.nest.ws.xsd.XsdEncoding;
import net.galnenia.nest.ws.xsd.XsdLinkType;
import net.galnenia.nest.ws.xsd.XsdType;
import net.galnenia.nest.ws.xsd.Xsds;

public class SoapEncoding implements XsdEncoding {
    public static final String NAMESPACE = "http://schemas.xmlsoap.org/soap/encoding/";

    static {
        // Registers the "soapenc" prefix and the schema resource for this namespace;
        // getSoapEncodingSchema depends on this mapping being in place.
        XmlUtils.setNamespacePrefix(NAMESPACE, "soapenc");
        Xsds.setUrl(NAMESPACE, "/net/galnenia/nest/ws/soap/soap-enc.xml");
    }

    public static final SoapEncoding INSTANCE = new SoapEncoding();

    /**
     * Any exception from the lookup goes to ExceptionUtils.wrapException, and null is returned
     * only if that call returns normally.
     */
    public static Schema getSoapEncodingSchema() {
        try {
            return Xsds.getSchemaForNamespace(NAMESPACE);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
        return null;
    }

    @Override
    public XsdType getArrayItemType(ComplexType restriction, Schemas schemas) {
        // Walks the shape getArrayType builds: attribute, then extended attribute, then QName. For
        // a value of {urn:a}Item[], the two-character "[]" is stripped and {urn:a}Item is looked
        // up in schemas. Null results when any step is missing or the local part lacks the suffix.
        XsdAttribute attr = restriction.getAttribute(NAMESPACE, "arrayType");
        if (attr != null) {
            ExtendedAttribute ea = attr.getExtendedAttribute("http://schemas.xmlsoap.org/wsdl/", "arrayType");
            if (ea != null) {
                QName qName = ea.getQNameValue();
                if (qName != null) {
                    String namespaceURI = qName.getNamespaceURI();
                    String localPart = qName.getLocalPart();
                    if (localPart.endsWith("[]")) {
                        localPart = localPart.substring(0, localPart.length() - 2);
                        XsdType type = schemas.getXsdType(namespaceURI, localPart);
                        // A type that resolves to an XsdLinkType counts as no match, so the method
                        // falls through to null.
                        if (!(type instanceof XsdLinkType))
                            return type;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public AbstractXsdType getArrayType(XsdType itemType, String itemName) {
        Schema schema = getSoapEncodingSchema();
        // The array type is a restriction of the encoding schema's own Array complex type, so the
        // schema must contain an "Array" definition.
        ComplexType array = schema.getXsdObject("Array", ComplexType.class);
        ComplexType restriction = new ComplexType();
        restriction.setRestriction(array);

        XsdAttribute attr = new XsdAttribute();
        // Marked as a reference, so the attribute points at soapenc:arrayType rather than
        // declaring a new local attribute.
        attr.setRef(true);
        attr.setTargetNamespace(NAMESPACE);
        attr.setName("arrayType");
        ExtendedAttribute ea = new ExtendedAttribute();
        ea.setNamespace("http://schemas.xmlsoap.org/wsdl/");
        ea.setName("arrayType");
        // An item type {urn:a}Item yields {urn:a}Item[], which is exactly the form
        // getArrayItemType strips back off.
        ea.setQNameValue(new QName(itemType.getTargetNamespace(), itemType.getName() + "[]"));
        attr.addExtendedAttribute(ea);
        restriction.addAttribute(attr);

        return restriction;
    }

    @Override
    public String getEncodingStyle() {
        return NAMESPACE;
    }

    @Override
    public XsdType getBaseType(Class<?> type) {
        // Java classes without an XsdBaseType give null; the others resolve to the same-named type
        // in the SOAP encoding schema.
        XsdBaseType baseType = XsdBaseType.forJavaType(type);
        if (baseType != null) {
            Schema schema = getSoapEncodingSchema();
            return schema.getXsdObject(baseType.getName(), XsdType.class);
        }
        return null;
    }

}
