/*
 * Marker interface with no methods for XSD members.
 */
package net.galnenia.nest.ws.xsd;

public interface XsdMember {

}
