/*
 * Models an XSD list type whose values are items of one item type.
 */
package net.galnenia.nest.ws.xsd;

public class ListType extends AbstractXsdType {

    private XsdType itemType;

    public XsdType getItemType() {
        return itemType;
    }

    public void setItemType(XsdType itemType) {
        this.itemType = itemType;
    }

}
