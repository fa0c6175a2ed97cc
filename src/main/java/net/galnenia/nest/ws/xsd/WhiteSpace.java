/*
 * Three constants whose names match the XML Schema whiteSpace facet values.
 */
package net.galnenia.nest.ws.xsd;

public enum  WhiteSpace {
    preserve,
    replace,
    collapse
}
