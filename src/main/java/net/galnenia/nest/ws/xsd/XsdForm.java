/*
 * Whether local elements or attributes carry their schema's target namespace.
 */
package net.galnenia.nest.ws.xsd;

public enum XsdForm {
    qualified, unqualified
}
