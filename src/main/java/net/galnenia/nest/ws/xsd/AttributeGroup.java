/*
 * Models a referenceable attribute group that can itself sit in an attribute list, keeping its own
 * member attributes and handing its target namespace on to them.
 */
package net.galnenia.nest.ws.xsd;

import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class AttributeGroup extends XsdRef implements XsdAttributeBase, XsdAttributeList {

    private List<XsdAttributeBase> attributes;

    @Override
    public List<XsdAttributeBase> getAttributes() {
        return attributes;
    }

    /**
     * If a namespace was set before the list arrived, it is passed through the XsdAttributeList
     * default again so the new list sees it too.
     */
    @Override
    public void setAttributes(List<XsdAttributeBase> attributes) {
        this.attributes = attributes;
        if (!StringUtils.isEmpty(targetNamespace)) {
            XsdAttributeList.super.setTargetNamespace(targetNamespace);
        }
    }

    /**
     * The copy holds the same attributes list object, not a new one, so edits made to that list
     * through either instance show in both.
     */
    @Override
    public XsdRef clone() {
        AttributeGroup c = new AttributeGroup();
        c.name = name;
        c.targetNamespace = targetNamespace;
        c.attributes = attributes;
        return c;
    }

    @Override
    public void setTargetNamespace(String targetNamespace) {
        super.setTargetNamespace(targetNamespace);
        XsdAttributeList.super.setTargetNamespace(targetNamespace);
    }
}
