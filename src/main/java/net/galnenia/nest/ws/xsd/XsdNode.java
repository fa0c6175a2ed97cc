/*
 * Base for XSD nodes that carry a type, default value, fixed value and form, and keeps the type's
 * target namespace in step with the node's. Whichever of setType and setTargetNamespace runs
 * second copies the node's namespace onto the type, so the call order gives the same result.
 */
package net.galnenia.nest.ws.xsd;

import net.galnenia.commons.util.StringUtils;

public abstract class XsdNode extends XsdRef {

  protected XsdType type;

  protected String defaultValue;

  protected String fixed;

  protected XsdForm form;

  public XsdType getType() {
    return type;
  }

  public void setType(XsdType type) {
    this.type = type;
    // Only an AbstractXsdType that is not an XsdLinkType and has no namespace of its own receives
    // the node's namespace.
    if( StringUtils.isEmpty(targetNamespace) == false
        && ( type instanceof AbstractXsdType )
        && (type instanceof XsdLinkType) == false
        && StringUtils.isEmpty(type.getTargetNamespace())
      ) {
      ((AbstractXsdType) type).setTargetNamespace(targetNamespace);
    }
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getFixed() {
    return fixed;
  }

  public void setFixed(String fixed) {
    this.fixed = fixed;
  }

  public XsdForm getForm() {
    return form;
  }

  public void setForm(XsdForm form) {
    this.form = form;
  }

  @Override
  public void setTargetNamespace(String targetNamespace) {
    super.setTargetNamespace(targetNamespace);
    if( (type instanceof AbstractXsdType )
        && (type instanceof XsdLinkType) == false
        && StringUtils.isEmpty(type.getTargetNamespace())
      ) {
      ((AbstractXsdType) type).setTargetNamespace(targetNamespace);
    }
  }
}
