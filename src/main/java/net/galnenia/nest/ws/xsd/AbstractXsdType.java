/*
 * Base joining the shared schema-object fields with the XsdType interface.
 */
package net.galnenia.nest.ws.xsd;

public abstract class AbstractXsdType extends AbstractXsdObject implements XsdType {
}
