/*
 * An HTTP message encoding, described by the part names carried in its body.
 */
package net.galnenia.nest.ws.wsdl;

public interface HttpEncode {
    String[] getBodyParts();
}
