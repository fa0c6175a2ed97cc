package net.galnenia.nest.ws.wsdl;

import net.galnenia.commons.util.StringUtils;

/**
 * mime:content: the body is sent as the given MIME type; part names the message part it carries,
 * none meaning all parts.
 */
public class MimeContent implements HttpEncode {
    private String type;
    private String part;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    @Override
    public String[] getBodyParts() {
        // An empty part gives null, which by the class rule means all parts are in the body.
        return StringUtils.isEmpty(part) ? null : new String[]{part};
    }
}
