/*
 * Containers of element particles. Their default lookups walk the backing XsdElementList
 * depth-first, searching nested groups in document order.
 */
package net.galnenia.nest.ws.xsd;

import java.util.List;

import net.galnenia.commons.util.StringUtils;

public interface XsdElements extends XsdElementBase {
    void addElement(XsdElementBase element);
    XsdElementList getElementList();
    /**
     * Returns the first element with this name in document order, searching nested groups as well.
     * Wildcards are skipped, references are returned unresolved, and an empty name gives null.
     */
    default XsdElement getElement(String name) {
        if (StringUtils.isEmpty(name))
            return null;

        XsdElementList el = getElementList();
        if (el != null) {
            List<XsdElementBase> els = el.getElements();
            if (els == null)
                return null;
            XsdElement el3;

            for (XsdElementBase element : els) {
                if (element instanceof XsdElement) {
                    if (name.equals(((XsdElement) element).getName())) {
                        return (XsdElement) element;
                    }
                } else if (element instanceof XsdElements) {
                    el3 = ((XsdElements) element).getElement(name);
                    if (el3 != null) {
                        return el3;
                    }
                }
            }
        }

        return null;
    }
    /**
     * May return null when there are no particles, because no list is created.
     */
    default List<XsdElementBase> getAllElements() {
        return getAllElements(null);
    }
    List<XsdElementBase> getAllElements(List<XsdElementBase> list);
    /**
     * Fills in the namespace only for elements that have none. Only XsdElementList children are
     * recursed into.
     */
    default void setTargetNamespace(String namespace) {
        XsdElementList el = getElementList();
        if (el != null) {
            List<XsdElementBase> els = el.getElements();
            if (els == null)
                return;
            for (XsdElementBase element : els) {
                if (element instanceof XsdElement) {
                    if (StringUtils.isEmpty(((XsdElement) element).getTargetNamespace())) {
                        ((XsdElement) element).setTargetNamespace(namespace);
                    }
                } else if (element instanceof XsdElementList) {
                    ((XsdElements) element).setTargetNamespace(namespace);
                }
            }
        }
    }

    /**
     * True if a wildcard appears at any depth of nested groups.
     */
    default boolean isAnyElement() {
        XsdElementList el = getElementList();
        if (el != null) {
            List<XsdElementBase> els = el.getElements();
            if (els == null)
                return false;
            for (XsdElementBase element : els) {
                if (element instanceof XsdAny) {
                    return true;
                } else if (element instanceof XsdElements) {
                    if (((XsdElements) element).isAnyElement()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    XsdElementList getChoice(String name);

    boolean isEmpty();}
