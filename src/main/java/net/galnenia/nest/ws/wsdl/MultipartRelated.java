/*
 * HTTP multipart/related encoding; getBodyParts gives its parts' names, or null when there are
 * none.
 */
package net.galnenia.nest.ws.wsdl;

import java.util.List;

import net.galnenia.commons.util.CollectionUtils;

public class MultipartRelated implements HttpEncode {
    private List<HttpPart> parts;

    public List<HttpPart> getParts() {
        return parts;
    }

    public void setParts(List<HttpPart> parts) {
        this.parts = parts;
    }

    @Override
    public String[] getBodyParts() {
        if (parts == null || parts.isEmpty())
            return null;

        return CollectionUtils.toArray(parts, String.class, HttpPart::getName);
    }
}
