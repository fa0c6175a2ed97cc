/*
 * Read-only view of a named XSD item and its namespace.
 */
package net.galnenia.nest.ws.xsd;

public interface XsdObject {

  String getName();

  String getTargetNamespace();

}
