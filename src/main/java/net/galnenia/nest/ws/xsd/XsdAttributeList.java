/*
 * Default methods that manage an attribute list reached through getAttributes and setAttributes;
 * the list may stay null until the first addAttribute. Lookups walk entries in order and act only
 * on XsdAttribute and AttributeGroup entries, recursing into groups, so the first match wins. A
 * ref attribute is swapped for its real object only when that object has no extended attributes.
 * Namespaces are pushed down to attributes that lack one, both when adding and through
 * setTargetNamespace.
 */
package net.galnenia.nest.ws.xsd;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.StringUtils;

public interface XsdAttributeList extends XsdObject {
    public List<XsdAttributeBase> getAttributes();

    public void setAttributes(List<XsdAttributeBase> attributes);

    /**
     * Creates and stores the list on first use, then appends without checking for duplicates.
     */
    default public void addAttribute(XsdAttributeBase attribute) {
        List<XsdAttributeBase> attributes = getAttributes();
        if (attributes == null) {
            attributes = new ArrayList<>();
            setAttributes(attributes);
        }

        attributes.add(attribute);
        String targetNamespace = getTargetNamespace();
        // The attribute inherits this object's namespace only if it has none of its own;
        // AttributeGroup and other entries are left unchanged.
        if (!StringUtils.isEmpty(targetNamespace) && attribute instanceof XsdAttribute) {
            XsdAttribute xsdAttribute = (XsdAttribute) attribute;
            if (StringUtils.isEmpty(xsdAttribute.getTargetNamespace())) {
                xsdAttribute.setTargetNamespace(targetNamespace);
            }
        }
    }

    default public boolean isAnyAttribute() {
        List<XsdAttributeBase> attributes = getAttributes();
        if (attributes == null)
            return false;

        // Since && binds tighter than ||, the AttributeGroup cast runs only after its instanceof
        // check; groups are searched recursively for a wildcard.
        return attributes.stream().anyMatch(attribute -> attribute instanceof AnyAttribute || attribute instanceof AttributeGroup && ((AttributeGroup) attribute).isAnyAttribute());
    }

    /**
     * With an empty namespace, only attributes without a namespace match, and refs are returned as
     * they are; the ref swap happens only on a namespace-qualified match.
     */
    default public XsdAttribute getAttribute(String targetNamespace, String name) {

        List<XsdAttributeBase> attributes = getAttributes();
        if (attributes == null)
            return null;

        if (StringUtils.isEmpty(name))
            return null;

        for (XsdAttributeBase attributeBase : attributes) {
            if (attributeBase instanceof XsdAttribute) {
                XsdAttribute attribute = (XsdAttribute) attributeBase;
                if (StringUtils.isEmpty(targetNamespace)) {
                    if (StringUtils.isEmpty(attribute.getTargetNamespace()) && name.equals(attribute.getName()))
                        return attribute;
                } else {
                    if (targetNamespace.equals(attribute.getTargetNamespace()) && name.equals(attribute.getName())) {
                        // Example: a match for ns "urn:a", name "id" that is a ref whose real
                        // object has no extended attributes returns the real object; otherwise the
                        // ref entry itself is returned.
                        if (attribute.isRef()) {
                            XsdAttribute attribute_ = (XsdAttribute) attribute.getRealObject();
                            if (attribute_ != null && CollectionUtils.isEmpty(attribute_.getExtendedAttributes()))
                                attribute = attribute_;
                        }
                        return attribute;
                    }
                }

            } else if (attributeBase instanceof AttributeGroup) {
                XsdAttribute attribute = ((AttributeGroup) attributeBase).getAttribute(targetNamespace, name);
                if (attribute != null)
                    return attribute;
            }
        }

        return null;
    }

    /**
     * Ignores namespaces entirely and returns the first attribute with this name, whether direct
     * or inside a group.
     */
    default public XsdAttribute getAttribute(String name) {
        List<XsdAttributeBase> attributes = getAttributes();
        if (attributes == null)
            return null;

        if (StringUtils.isEmpty(name))
            return null;

        for (XsdAttributeBase attributeBase : attributes) {
            if (attributeBase instanceof XsdAttribute) {
                XsdAttribute attribute = (XsdAttribute) attributeBase;

                if (name.equals(attribute.getName())) {
                    if (attribute.isRef()) {
                        XsdAttribute attribute_ = (XsdAttribute) attribute.getRealObject();
                        if (attribute_ != null && CollectionUtils.isEmpty(attribute_.getExtendedAttributes()))
                            attribute = attribute_;
                    }
                    return attribute;
                }
            } else if (attributeBase instanceof AttributeGroup) {
                XsdAttribute attribute = ((AttributeGroup) attributeBase).getAttribute(name);
                if (attribute != null)
                    return attribute;
            }
        }
        return null;
    }

    default public void setAnyAttribute(boolean anyAttribute) {
        if (anyAttribute) {
            // Each true call appends another AnyAttribute, so two calls leave two entries.
            addAttribute(new AnyAttribute());
        } else {
            List<XsdAttributeBase> attributes = getAttributes();
            if (attributes != null) {
                // Removes only direct AnyAttribute entries; a wildcard inside an AttributeGroup
                // stays, so isAnyAttribute can still return true afterwards.
                attributes.removeIf(attribute -> attribute instanceof AnyAttribute);
            }
        }
    }

    default public List<XsdAttribute> getAllAttributes() {
        return getAllAttributes(null);
    }

    /**
     * Accumulator form: the caller's list is filled and returned, and it is created only when the
     * first XsdAttribute is met. It returns null when getAttributes is null and no list was passed
     * in.
     */
    default public List<XsdAttribute> getAllAttributes(List<XsdAttribute> attributes) {

        List<XsdAttributeBase> attributes_ = getAttributes();
        if (attributes_ != null) {
            for (XsdAttributeBase attribute_ : attributes_) {
                if (attribute_ instanceof XsdAttribute) {
                    if (attributes == null)
                        attributes = new ArrayList<>();

                    XsdAttribute attribute = (XsdAttribute) attribute_;
                    if (attribute.isRef()) {
                        XsdAttribute attribute_real = (XsdAttribute) attribute.getRealObject();
                        if (attribute_real != null && CollectionUtils.isEmpty(attribute_real.getExtendedAttributes()))
                            attribute = attribute_real;
                    }

                    attributes.add(attribute);
                } else if (attribute_ instanceof AttributeGroup) {
                    // Reassigned because the group may create the list when none existed yet.
                    attributes = ((AttributeGroup) attribute_).getAllAttributes(attributes);
                }
            }
        }
        return attributes;
    }

    /**
     * Fills only direct XsdAttribute entries that lack a namespace; entries that already have a
     * namespace, and AttributeGroup entries, are not touched.
     */
    default void setTargetNamespace(String targetNamespace) {
        List<XsdAttributeBase> attributes = getAttributes();
        if(attributes!=null) {
            for(XsdAttributeBase attribute : attributes) {
                if(attribute instanceof XsdAttribute && StringUtils.isEmpty(((XsdAttribute) attribute).getTargetNamespace()))
                    ((XsdAttribute) attribute).setTargetNamespace(targetNamespace);
            }
        }
    }
}
