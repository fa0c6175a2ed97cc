package net.galnenia.nest.ws.wsdl;

import net.galnenia.commons.util.StringUtils;

/**
 * mime:mimeXml: the body is an XML document whose root is the element of the named part.
 */
public class MimeXml implements HttpEncode {
    private String part;

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    @Override
    public String[] getBodyParts() {
        // An empty part name gives null, not an array holding an empty name.
        return StringUtils.isEmpty(part) ? null : new String[]{part};
    }
}
