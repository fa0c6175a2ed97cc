/*
 * Holds one message part: its name, plus the schema element and schema type that the parser
 * resolves from its element and type attributes. Either reference may be null, and a part may have
 * both.
 */
package net.galnenia.nest.ws.wsdl;

import net.galnenia.nest.ws.xsd.XsdElement;
import net.galnenia.nest.ws.xsd.XsdType;

public class WsdlPart {
    private String name;
    private XsdElement element;
    private XsdType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public XsdElement getElement() {
        return element;
    }

    public void setElement(XsdElement element) {
        this.element = element;
    }

    public XsdType getType() {
        return type;
    }

    public void setType(XsdType type) {
        this.type = type;
    }
}
