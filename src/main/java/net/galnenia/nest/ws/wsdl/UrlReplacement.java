/*
 * Single shared HTTP encoding with no body parts; the private constructor makes INSTANCE the only
 * object.
 */
package net.galnenia.nest.ws.wsdl;

public final class UrlReplacement implements HttpEncode {
    public static final UrlReplacement INSTANCE = new UrlReplacement();

    private UrlReplacement() {
    }

    @Override
    public String[] getBodyParts() {
        return null;
    }
}
