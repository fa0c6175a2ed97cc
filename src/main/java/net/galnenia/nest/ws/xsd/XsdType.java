/*
 * Marker interface for XSD types, adding nothing to XsdObject.
 */
package net.galnenia.nest.ws.xsd;

public interface XsdType extends XsdObject {

}
