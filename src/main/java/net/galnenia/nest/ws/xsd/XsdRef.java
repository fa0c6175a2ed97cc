/*
 * Base for schema objects that can stand for a definition by reference. A ref wrapper keeps only a
 * namespace and name and resolves the registered definition from Schemas on the first
 * getRealObject call; a non-ref object returns itself.
 */
package net.galnenia.nest.ws.xsd;

public abstract class XsdRef extends AbstractXsdObject {
  protected Schemas schemas;
  protected boolean ref;
  protected XsdRef realObject;

  public boolean isRef() {
    return ref;
  }

  public void setRef(boolean ref) {
    this.ref = ref;
  }

  public Schemas getSchemas() {
    return schemas;
  }

  public void setSchemas(Schemas schemas) {
    this.schemas = schemas;
  }

  void setRealObject(XsdRef realObject) {
    this.realObject = realObject;
  }

  public synchronized XsdRef getRealObject() {
    if (ref) {
      if (realObject == null && schemas != null) {
        realObject = schemas.getXsdObject(getTargetNamespace(), getName(), this.getClass());
      }
      return realObject;
    }
    return this;
  }

  @Override
  public abstract XsdRef clone();

}
