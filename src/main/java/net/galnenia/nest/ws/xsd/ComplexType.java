/*
 * Models an XML Schema complex type: its mixed flag, one base type reached through extension or
 * restriction, its element group and its attributes. Most queries first resolve the base through
 * getSuperType, which unwraps link types, then recurse into a complex base before looking at this
 * type's own elements or attributes. Because of this, inherited content comes first in collected
 * lists and wins in name lookups. Setting the target namespace pushes it down to the elements and
 * attributes, and the shared ANY instance is the fallback answer for common-base searches.
 */
package net.galnenia.nest.ws.xsd;

import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class ComplexType extends AbstractXsdType implements XsdAttributeList {

    /**
     * Built by createAny before the static block below runs, so its namespace and name are set
     * only afterwards; setElements inside createAny therefore sees no namespace, and the later
     * setTargetNamespace call pushes it down instead.
     */
    public static final ComplexType ANY = createAny(true);

    private boolean mixed;
    private XsdType extension;
    private XsdType restriction;
    private XsdElements elements;
    private List<XsdAttributeBase> attributes;

    public static ComplexType createAny(boolean mixed) {
        ComplexType any = new ComplexType();
        any.setMixed(mixed);
        AnyAttribute attribute = new AnyAttribute();
        attribute.setNamespace("##any");
        any.addAttribute(attribute);
        XsdElementList elementList = new XsdElementList();
        elementList.setOrder(XsdOrder.sequence);
        XsdAny xsdAny = new XsdAny();
        // Min 0 with a negative max is the pattern that getArrayItemElement accepts as a repeating
        // item.
        xsdAny.setMinOccurs(0);
        xsdAny.setMaxOccurs(-1);
        elementList.addElement(xsdAny);
        any.setElements(elementList);
        return any;
    }

    static {
        ANY.setTargetNamespace("http://www.w3.org/2001/XMLSchema");
        ANY.setName("anyType");
    }

    public boolean isMixed() {
        return mixed;
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    /**
     * A true own flag wins outright. Otherwise, if the resolved extension is a ComplexType its
     * answer is returned as is and the restriction is never consulted; the restriction is only
     * checked when the extension is absent or not complex.
     */
    public boolean isTypeMixed() {
        if (mixed) {
            return true;
        }
        XsdType extensionType = extension instanceof XsdLinkType ? ((XsdLinkType) extension).getRealType() : extension;
        if (extensionType instanceof ComplexType) {
            return ((ComplexType) extensionType).isTypeMixed();
        }
        XsdType restrictionType = restriction instanceof XsdLinkType ? ((XsdLinkType) restriction).getRealType() : restriction;
        if (restrictionType instanceof ComplexType) {
            return ((ComplexType) restrictionType).isTypeMixed();
        }
        return false;
    }

    public XsdType getExtension() {
        return extension;
    }

    public void setExtension(XsdType extension) {
        this.extension = extension;
    }

    public XsdType getRestriction() {
        return restriction;
    }

    public void setRestriction(XsdType restriction) {
        this.restriction = restriction;
    }

    public XsdElements getElements() {
        return elements;
    }

    public void setElements(XsdElements elements) {
        this.elements = elements;
        if (!StringUtils.isEmpty(targetNamespace)) {
            elements.setTargetNamespace(targetNamespace);
        }
    }

    @Override
    public List<XsdAttributeBase> getAttributes() {
        return attributes;
    }

    @Override
    public void setAttributes(List<XsdAttributeBase> attributes) {
        this.attributes = attributes;
        if (!StringUtils.isEmpty(targetNamespace)) {
            XsdAttributeList.super.setTargetNamespace(targetNamespace);
        }
    }

    /**
     * A non-empty complex base makes this type non-empty whatever its own content is. A simple
     * base does not count, so only the local element group decides in that case.
     */
    public boolean isEmptyType() {
        XsdType superType = getSuperType();
        if (superType instanceof ComplexType) {
            if (!(((ComplexType) superType).isEmptyType())) {
                return false;
            }
        }
        if (elements == null) {
            return true;
        }
        return elements.isEmpty();
    }

    /**
     * Finds the single repeating member that makes this type an array. A non-complex base gives
     * null, and a non-empty complex base must itself be an array, whose item is then inherited.
     * Own content may only supply the item when nothing was inherited: exactly one XsdAny or
     * XsdElement with min 0 and negative max, or a choice group of several members that has min 0
     * and negative max. For example, a sequence holding one element with minOccurs 0 and maxOccurs
     * -1 yields that element, but minOccurs 1 yields null.
     */
    public XsdElementBase getArrayItemElement() {
        XsdElementBase itemElement = null;
        XsdType superType = getSuperType();
        if (superType instanceof ComplexType) {
            if (!(((ComplexType) superType).isEmptyType())) {
                XsdElementBase elementBase = ((ComplexType) superType).getArrayItemElement();
                if (elementBase == null) {
                    return null;
                }
                itemElement = elementBase;
            }
        } else if (superType != null) {
            return null;
        }
        if (this.elements == null) {
            return itemElement;
        }
        XsdElementList elementList = this.elements.getElementList();
        if (elementList == null) {
            return itemElement;
        }
        List<XsdElementBase> elements = elementList.getElements();
        if (elements == null || elements.isEmpty()) {
            return itemElement;
        }
        // An inherited item plus further own elements means the type is no longer a plain array.
        if (itemElement != null) {
            return null;
        }
        if (elements.size() == 1) {
            XsdElementBase elementBase = elements.get(0);
            if (elementBase.getMaxOccurs() < 0 && elementBase.getMinOccurs() == 0) {
                if (elementBase instanceof XsdAny || elementBase instanceof XsdElement) {
                    return elementBase;
                }
            }
        } else if (elementList.isChoice() && elementList.getMaxOccurs() < 0 && elementList.getMinOccurs() == 0) {
            return elementList;
        }
        return null;
    }

    public boolean isArray() {
        return getArrayItemElement() != null;
    }

    /**
     * Follows the same inheritance rules as getArrayItemElement, but looks for a choice group. An
     * inherited choice survives only if the type adds no elements, and own content counts only
     * when its top group is itself a choice.
     */
    public XsdElementList getChoice() {
        XsdElementList choice = null;
        XsdType superType = getSuperType();
        if (superType instanceof ComplexType) {
            if (!(((ComplexType) superType).isEmptyType())) {
                XsdElementList elementList = ((ComplexType) superType).getChoice();
                if (elementList == null) {
                    return null;
                }
                choice = elementList;
            }
        } else if (superType != null) {
            return null;
        }
        if (elements == null || elements.isEmpty()) {
            return choice;
        }
        XsdElementList elementList = elements.getElementList();
        if (elementList == null) {
            return choice;
        }
        if (elementList.isChoice()) {
            return elementList;
        }
        return null;
    }

    public List<XsdElement> getChoiceElements() {
        XsdElementList choice = getChoice();
        return choice != null ? choice.getChoiceElements() : null;
    }

    public boolean isChoice() {
        return getChoice() != null;
    }

    /**
     * Extension takes precedence. The restriction is returned only when there is no extension, and
     * either one is unwrapped from a link type to its real type.
     */
    public XsdType getSuperType() {
        if (extension != null) {
            XsdType xsdType = extension;
            if (xsdType instanceof XsdLinkType) {
                xsdType = ((XsdLinkType) xsdType).getRealType();
            }
            return xsdType;
        }
        if (restriction != null) {
            XsdType xsdType = restriction;
            if (xsdType instanceof XsdLinkType) {
                xsdType = ((XsdLinkType) xsdType).getRealType();
            }
            return xsdType;
        }
        return null;
    }

    @Override
    public List<XsdAttribute> getAllAttributes() {
        return getAllAttributes(null, false);
    }

    public List<XsdAttribute> getAllAttributes(boolean self) {
        return getAllAttributes(null, self);
    }

    /**
     * With self false, the recursion reaches the root base first, so ancestor attributes are
     * gathered before this type's own. With self true, only this type's attributes go through the
     * XsdAttributeList default.
     */
    public List<XsdAttribute> getAllAttributes(List<XsdAttribute> allAttributes, boolean self) {
        if (!self) {
            XsdType superType = getSuperType();
            if (superType instanceof ComplexType) {
                allAttributes = ((ComplexType) superType).getAllAttributes(allAttributes, false);
            }
        }
        return XsdAttributeList.super.getAllAttributes(allAttributes);
    }

    public List<XsdElementBase> getAllElements(boolean self) {
        return getAllElements(null, self);
    }


    public List<XsdElementBase> getAllElements() {
        return getAllElements(null, false);
    }

    /**
     * Gathers elements in the same order as getAllAttributes, with the root base first. The
     * accumulator may be null on entry and is returned unchanged if no level adds anything.
     */
    public List<XsdElementBase> getAllElements(List<XsdElementBase> allElements, boolean self) {
        if (!self) {
            XsdType superType = getSuperType();
            if (superType instanceof ComplexType) {
                allElements = ((ComplexType) superType).getAllElements(allElements, false);
            }
        }
        if (elements != null) {
            allElements = elements.getAllElements(allElements);
        }
        return allElements;
    }

    /**
     * The base is searched first, so an inherited element hides an own element of the same name.
     */
    public XsdElement getElement(String name) {
        XsdType superType = getSuperType();
        if (superType instanceof ComplexType) {
            XsdElement element = ((ComplexType) superType).getElement(name);
            if (element != null) {
                return element;
            }
        }
        if (elements != null) {
            return elements.getElement(name);
        }
        return null;
    }

    public XsdElementList getChoice(String name) {
        XsdType superType = getSuperType();
        if (superType instanceof ComplexType) {
            XsdElementList choice = ((ComplexType) superType).getChoice(name);
            if (choice != null) {
                return choice;
            }
        }
        if (elements != null) {
            return elements.getChoice(name);
        }
        return null;
    }

    /**
     * The override goes beyond the inherited setter so that the element group and the attribute
     * list both receive the namespace as well.
     */
    @Override
    public void setTargetNamespace(String targetNamespace) {
        super.setTargetNamespace(targetNamespace);
        if (elements != null) {
            elements.setTargetNamespace(targetNamespace);
        }
        XsdAttributeList.super.setTargetNamespace(targetNamespace);
    }

    public boolean isAnyElement() {
        XsdType superType = getSuperType();
        if (superType instanceof ComplexType) {
            if (((ComplexType) superType).isAnyElement()) {
                return true;
            }
        }
        if (elements != null) {
            return elements.isAnyElement();
        }
        return false;
    }

    /**
     * The first added element lazily creates a sequence group. Later calls append to whatever
     * group is present.
     */
    public void addElement(XsdElementBase elementBase) {
        if (elements == null) {
            XsdElementList elementList = new XsdElementList();
            elementList.setOrder(XsdOrder.sequence);
            elements = elementList;
        }
        elements.addElement(elementBase);
    }

    /**
     * Members that are neither attributes nor elements are ignored without error.
     */
    public void addMember(XsdMember member) {
        if (member instanceof XsdAttributeBase) {
            addAttribute((XsdAttributeBase) member);
        } else if (member instanceof XsdElementBase) {
            addElement((XsdElementBase) member);
        }
    }

    /**
     * Compares by identity, walking the argument's base chain upward. The walk stops at the first
     * base that is not a ComplexType, so a chain through a simple type ends with false.
     */
    public boolean isAssignableFrom(ComplexType complexType) {
        if (complexType == null) {
            return false;
        }
        if (complexType == this) {
            return true;
        }
        XsdType superType = complexType.getSuperType();
        while (superType instanceof ComplexType) {
            if (superType == this) {
                return true;
            }
            superType = ((ComplexType) superType).getSuperType();
        }
        return false;
    }

    /**
     * Returns the nearest common complex base by walking up xsdType2's chain until a type that
     * xsdType1 derives from is found, and falls back to ANY if either side is not complex or no
     * match exists. For example, with B and C both extending A, C is not a base of B; C's
     * extension A is, so A is returned.
     */
    public static ComplexType getSuperType(XsdType xsdType1, XsdType xsdType2) {
        if (!(xsdType1 instanceof ComplexType)) {
            return ANY;
        }
        if (!(xsdType2 instanceof ComplexType)) {
            return ANY;
        }
        ComplexType complexType1 = (ComplexType) xsdType1;
        ComplexType complexType2 = (ComplexType) xsdType2;
        if (complexType2.isAssignableFrom(complexType1)) {
            return complexType2;
        }
        if (complexType2.getExtension() != null) {
            return getSuperType(complexType1, complexType2.getExtension());
        }
        if (complexType2.getRestriction() != null) {
            return getSuperType(complexType1, complexType2.getRestriction());
        }
        return ANY;
    }

    /**
     * Delegates to the effective choice group found by getChoice, and returns null when the type
     * is not a choice.
     */
    public ComplexType getChoiceSuperType() {
        XsdElementList choice = getChoice();
        return choice != null ? choice.getChoiceSuperType() : null;
    }
}
