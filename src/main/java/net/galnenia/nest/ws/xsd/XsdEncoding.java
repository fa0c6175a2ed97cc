/*
 * Hooks an encoding style may override for array item types, array types, the style name and
 * Java-to-XSD type mapping. Every default returns null.
 */
package net.galnenia.nest.ws.xsd;

public interface XsdEncoding {
    default XsdType getArrayItemType(ComplexType base, Schemas schemas){ return null; }
    default AbstractXsdType getArrayType(XsdType itemType, String elementName){ return null; }
    default String getEncodingStyle() { return null; }
    default XsdType getBaseType(Class<?> c) { return null; }
}
