/*
 * HTTP encoding that carries no named body parts, so getBodyParts returns null.
 */
package net.galnenia.nest.ws.wsdl;

public class UrlEncoded implements HttpEncode {
    public static final UrlEncoded INSTANCE = new UrlEncoded();

    @Override
    public String[] getBodyParts() {
        return null;
    }
}
