/*
 * Marker type for attribute-like members; it adds nothing to XsdMember.
 */
package net.galnenia.nest.ws.xsd;

public interface XsdAttributeBase extends XsdMember {
}
