/*
 * Values of an XSD wildcard's processContents setting.
 */
package net.galnenia.nest.ws.xsd;

public enum  ProcessContents {

    strict,lax,skip;
}
