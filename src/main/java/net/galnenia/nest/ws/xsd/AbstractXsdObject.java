/*
 * Holds the name, target namespace and optional extended attributes shared by schema objects, with
 * subclasses reading and writing these protected fields directly. The extended attribute list
 * starts as null and is only created on the first add, so callers of the getter must allow for
 * null.
 */
package net.galnenia.nest.ws.xsd;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.StringUtils;

public abstract class AbstractXsdObject implements XsdObject {
    protected String name;
    protected String targetNamespace;
    protected List<ExtendedAttribute> extendedAttributes;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public List<ExtendedAttribute> getExtendedAttributes() {
        return extendedAttributes;
    }

    public void setExtendedAttributes(List<ExtendedAttribute> extendedAttributes) {
        this.extendedAttributes = extendedAttributes;
    }

    public void addExtendedAttribute(ExtendedAttribute attribute) {
        if (extendedAttributes == null) {
            extendedAttributes = new ArrayList<>();
        }
        extendedAttributes.add(attribute);
    }

    /**
     * Returns null when no list exists yet or either key is empty. Otherwise it returns the first
     * attribute whose namespace and name both equal the arguments; equals is called on the
     * arguments, so an attribute with a null field just fails to match.
     */
    public ExtendedAttribute getExtendedAttribute(String namespace, String name) {
        if (extendedAttributes == null) {
            return null;
        }
        if (StringUtils.isEmpty(namespace) || StringUtils.isEmpty(name)) {
            return null;
        }
        return CollectionUtils.findFirst(extendedAttributes, t ->
                namespace.equals(t.getNamespace()) && name.equals(t.getName())
        );
    }
}
