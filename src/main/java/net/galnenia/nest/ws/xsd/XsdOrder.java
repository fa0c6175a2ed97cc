/*
 * Compositor kinds for an element list, matching XSD's names.
 */
package net.galnenia.nest.ws.xsd;

public enum  XsdOrder {
  all,

  choice,

  sequence
}
