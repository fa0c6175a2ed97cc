/*
 * SOAP binding styles: rpc gives one part per parameter, document one wrapper element.
 */
package net.galnenia.nest.ws.soap;

public enum SoapStyle {
    rpc,
    document;
}
