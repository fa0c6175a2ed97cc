/*
 * Models an XSD model group with occurrence bounds that either owns its own element list or, when
 * it is a reference, reads through to the group it resolves to. getElementList is the single point
 * that follows the reference. getAllElements, getChoice and isEmpty all go through it, so on a
 * reference they see the target group's contents.
 */
package net.galnenia.nest.ws.xsd;

import java.util.List;

public class XsdGroup extends XsdRef implements XsdElements {

  private int maxOccurs = 1;

  private int minOccurs = 1;

  private XsdElementList elements;

  @Override
  public int getMaxOccurs() {
    return maxOccurs;
  }

  @Override
  public void setMaxOccurs(int maxOccurs) {
    this.maxOccurs = maxOccurs;
  }

  @Override
  public int getMinOccurs() {
    return minOccurs;
  }

  @Override
  public void setMinOccurs(int minOccurs) {
    this.minOccurs = minOccurs;
  }

  public XsdElementList getElements() {
    return elements;
  }

  public void setElements(XsdElementList elements) {
    this.elements = elements;
  }

  @Override
  public void addElement(XsdElementBase elementBase) {
    if (elements == null) {
      elements = new XsdElementList();
      // A list created here starts in sequence order; a list passed to setElements keeps whatever
      // order it already has.
      elements.setOrder(XsdOrder.sequence);
    }
    elements.addElement(elementBase);
  }

  @Override
  public XsdElementList getElementList() {
    if (isRef()) {
      XsdGroup xsdGroup = (XsdGroup) getRealObject();
      if (xsdGroup != null) {
        // Recursive, so a chain of group references is followed until a group that is not a
        // reference answers.
        return xsdGroup.getElementList();
      }
      return null;
    }
    return elements;
  }

  @Override
  public XsdRef clone() {
    XsdGroup c = new XsdGroup();
    c.name     = name;
    c.targetNamespace  = targetNamespace;
    c.maxOccurs = maxOccurs;
    c.minOccurs = minOccurs;
    // The clone shares this element list instance, so elements added through either group appear
    // in both.
    c.elements  = elements;
    return c;
  }

  @Override
  public void setTargetNamespace(String targetNamespace) {
    super.setTargetNamespace(targetNamespace);
    // Runs both the superclass setter and the interface default, so the namespace is applied by
    // each.
    XsdElements.super.setTargetNamespace(targetNamespace);
  }

  @Override
  public List<XsdElementBase> getAllElements(List<XsdElementBase> allElements) {
    XsdElementList elementList = getElementList();
    if (elementList != null) {
      return elementList.getAllElements(allElements);
    }
    return null;
  }

  @Override
  public XsdElementList  getChoice(String name) {
    XsdElementList elementList = getElementList();
    if (elementList != null) {
      return elementList.getChoice(name);
    }
    return null;
  }

  @Override
  public boolean isEmpty() {
    XsdElementList elementList = getElementList();
    // A missing list, including an unresolved reference, counts as empty.
    return elementList == null ? true : elementList.isEmpty();
  }
}
