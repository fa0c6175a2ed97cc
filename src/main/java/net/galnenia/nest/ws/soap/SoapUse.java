/*
 * The two SOAP body use values, literal and encoded.
 */
package net.galnenia.nest.ws.soap;

public enum SoapUse {
    literal,
    encoded;
}
