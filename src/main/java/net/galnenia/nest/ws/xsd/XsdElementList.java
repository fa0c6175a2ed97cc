/*
 * A model group holding child particles, ordered as sequence, choice or other orders. For the
 * serializer it flattens nested groups into a single particle list. Choice groups are kept whole
 * as single entries, so each can later pick one branch. It can also find the choice group that
 * declares a given member name, and compute the common supertype of a flat choice's member types.
 */
package net.galnenia.nest.ws.xsd;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.CollectionUtils;

public class XsdElementList extends AbstractElemenetBase implements XsdElements {
    private XsdOrder order;
    private List<XsdElementBase> elements;

    public XsdOrder getOrder() {
        return order;
    }

    public void setOrder(XsdOrder order) {
        this.order = order;
    }

    public List<XsdElementBase> getElements() {
        return elements;
    }

    public void setElements(List<XsdElementBase> elements) {
        this.elements = elements;
    }

    /**
     * The backing list is created on the first add, so getElements may return null until then.
     */
    public void addElement(XsdElementBase element) {
        if (elements == null)
            elements = new ArrayList<>();
        elements.add(element);
    }

    @Override
    public XsdElementList getElementList() {
        return this;
    }

    @Override
    public List<XsdElementBase> getAllElements(List<XsdElementBase> list) {
        if (elements == null || elements.isEmpty())
            return list;

        // A choice group is added as one entry, not flattened, so serializeElements sees it as an
        // XsdElementList.
        if (order == XsdOrder.choice) {
            if (list == null)
                list = new ArrayList<>();
            list.add(this);
            return list;
        }

        for (XsdElementBase element : elements) {
            if (element instanceof XsdElement) {
                if (list == null) {
                    list = new ArrayList<>();
                }

                XsdElement el2 = (XsdElement) element;
                // A reference is replaced by the element it points to, unless the reference
                // carries extended attributes of its own.
                if (el2.isRef()) {
                    XsdElement el3 = (XsdElement) el2.getRealObject();
                    if (el3 != null && CollectionUtils.isEmpty(el2.getExtendedAttributes())) {
                        el2 = el3;
                    }
                }
                list.add(el2);
            } else if (element instanceof XsdElements) {
                // Nested groups are flattened recursively into the same list. Particles of any
                // other kind are dropped.
                list = ((XsdElements) element).getAllElements(list);
            } else if (element instanceof XsdAny) {
                if (list == null) {
                    list = new ArrayList<>();
                }

                list.add(element);
            }
        }

        return list;
    }

    @Override
    public XsdElementList getChoice(String name) {
        if (elements == null)
            return null;

        XsdElement choiceEl = null;

        for (XsdElementBase element : elements) {
            if (element instanceof XsdElement) {
                if (choiceEl == null && order == XsdOrder.choice) {
                    XsdElement el = (XsdElement) element;
                    if (el.getName().equals(name)) {
                        choiceEl = el;
                    }
                }
            } else {
                if (order != XsdOrder.choice) {
                    if (choiceEl == null) {
                        if (element instanceof XsdElements) {
                            XsdElementList el = ((XsdElements) element).getChoice(name);
                            if (el != null)
                                return el;
                        }
                    } else {
                        return null;
                    }
                }
            }
        }

        return choiceEl == null ? null : this;
    }

    /**
     * True only for a non-empty choice whose members are all plain elements. Nested groups or
     * wildcards make it false, and the serializer then skips the group.
     */
    public boolean isChoice() {
        if (order != XsdOrder.choice)
            return false;

        if (elements == null || elements.isEmpty())
            return false;

        for (XsdElementBase element : elements) {
            if (!(element instanceof XsdElement)) {
                return false;
            }
        }

        return true;
    }

    public List<XsdElement> getChoiceElements() {
        // This unchecked cast is valid only when isChoice is true.
        return (List<XsdElement>) (List) elements;
    }

    /**
     * Folds the member types through ComplexType.getSuperType. It returns ANY early if a member's
     * type is not complex or the fold reaches ANY. For example, members of types A and B that
     * share the supertype C give C.
     */
    public ComplexType getChoiceSuperType() {
        if (!isChoice())
            return null;

        ComplexType stype = null;

        for (XsdElementBase element : elements) {
            XsdElement el = (XsdElement) element;
            XsdType type2 = el.getType();
            if (!(type2 instanceof ComplexType))
                return ComplexType.ANY;

            if (stype == null) {
                stype = (ComplexType) type2;
            } else {
                stype = ComplexType.getSuperType(stype, type2);
            }

            if (stype == ComplexType.ANY)
                return stype;
        }

        return stype;
    }

    @Override
    public boolean isEmpty() {
        return elements == null || elements.isEmpty();
    }
}
