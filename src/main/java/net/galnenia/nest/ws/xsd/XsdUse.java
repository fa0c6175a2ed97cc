/*
 * The values an attribute's use setting can take.
 */
package net.galnenia.nest.ws.xsd;

public enum XsdUse {
	optional,prohibited,required;

}
