package net.galnenia.nest.ws.wsdl;

import java.util.ArrayList;
import java.util.List;

/**
 * A message and its parts, in declaration order.
 */
public class WsdlMessage extends WsdlObject {
    private List<WsdlPart> parts;

    /**
     * Null until the first part is added.
     */
    public List<WsdlPart> getParts() {
        return parts;
    }

    /**
     * Parts keep insertion order, and duplicate names are not rejected.
     */
    public void addPart(WsdlPart part) {
        if (parts == null) {
            parts = new ArrayList<>();
        }
        parts.add(part);
    }
}
