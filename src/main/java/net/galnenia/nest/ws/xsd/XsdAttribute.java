/*
 * Attribute declaration that adds a use setting to the fields inherited from XsdNode; clone builds
 * a new XsdAttribute and copies those fields one by one.
 */
package net.galnenia.nest.ws.xsd;

public class XsdAttribute extends XsdNode implements XsdAttributeBase {
	private XsdUse use;

	public XsdUse getUse() {
		return use;
	}

	public void setUse(XsdUse use) {
		this.use = use;
	}

	@Override
	public XsdRef clone() {
		XsdAttribute c = new XsdAttribute();
		c.name = this.name;
		c.targetNamespace = this.targetNamespace;
		c.type = this.type;
		c.defaultValue = this.defaultValue;
		c.fixed = this.fixed;
		c.form = this.form;
		c.use = this.use;

		return c;
	}
}
