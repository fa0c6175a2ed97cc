/*
 * Models an xs:simpleType restriction: the base type, each facet as a plain property, and
 * enumerations gathered one at a time. getValue turns text into a value by walking the base chain
 * with getBaseType and handing the text to the built-in type found at its end. Facets are only
 * stored here; getValue does not check them.
 */
package net.galnenia.nest.ws.xsd;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A simple type restricting a base type with facets. Numeric facets count as unset at 0 and string
 * facets at null.
 */
public class SimpleType extends AbstractXsdType {
    /**
     * May be an XsdLinkType whose real type is looked up only when getBaseType walks through it.
     */
    private XsdType base;
    private int length;
    private int maxLength;
    private int minLength;
    private int totalDigits;
    private int fractionDigits;
    private String pattern;
    private String maxExclusive;
    private String maxInclusive;
    private String minExclusive;
    private String minInclusive;
    private WhiteSpace whiteSpace;
    private List<String> enumerations;

    public XsdType getBase() {
        return base;
    }

    public void setBase(XsdType base) {
        this.base = base;
    }

    /**
     * Follows the base chain through link types and nested simple types down to the built-in type;
     * null when the chain ends elsewhere (a list, a union or an unresolved link).
     */
    public XsdBaseType getBaseType() {
        XsdType type = base;
        // Each turn moves one level down; e.g. a base that is a link resolving to a SimpleType
        // whose base is a built-in type ends after two turns. An unresolved link gives null, which
        // ends the loop too.
        while (type != null && !(type instanceof XsdBaseType)) {
            if (type instanceof XsdLinkType) {
                type = ((XsdLinkType) type).getRealType();
            } else if (type instanceof SimpleType) {
                type = ((SimpleType) type).getBase();
            } else {
                return null;
            }
        }
        // The loop leaves type either null or a built-in type, so the cast cannot fail.
        return (XsdBaseType) type;
    }

    /**
     * Converts text as the built-in base type does; without one the text is returned as is.
     */
    public Object getValue(String text, Element element) {
        XsdBaseType baseType = getBaseType();
        // Without a built-in type the text comes back unconverted, as a String.
        return baseType == null ? text : baseType.getValue(text, element);
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getTotalDigits() {
        return totalDigits;
    }

    public void setTotalDigits(int totalDigits) {
        this.totalDigits = totalDigits;
    }

    public int getFractionDigits() {
        return fractionDigits;
    }

    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getMaxExclusive() {
        return maxExclusive;
    }

    public void setMaxExclusive(String maxExclusive) {
        this.maxExclusive = maxExclusive;
    }

    public String getMaxInclusive() {
        return maxInclusive;
    }

    public void setMaxInclusive(String maxInclusive) {
        this.maxInclusive = maxInclusive;
    }

    public String getMinExclusive() {
        return minExclusive;
    }

    public void setMinExclusive(String minExclusive) {
        this.minExclusive = minExclusive;
    }

    public String getMinInclusive() {
        return minInclusive;
    }

    public void setMinInclusive(String minInclusive) {
        this.minInclusive = minInclusive;
    }

    public WhiteSpace getWhiteSpace() {
        return whiteSpace;
    }

    public void setWhiteSpace(WhiteSpace whiteSpace) {
        this.whiteSpace = whiteSpace;
    }

    public List<String> getEnumerations() {
        return enumerations;
    }

    public void setEnumerations(List<String> enumerations) {
        this.enumerations = enumerations;
    }

    /**
     * The list is made on the first add, so getEnumerations is null until then; after
     * setEnumerations, adds go into the list that was set.
     */
    public void addEnumeration(String enumeration) {
        if (enumerations == null) {
            enumerations = new ArrayList<>();
        }
        enumerations.add(enumeration);
    }
}
