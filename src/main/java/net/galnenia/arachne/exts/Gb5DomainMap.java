/*
 * Given a request host, returns the Host header for proxying, or null.
 */
package net.galnenia.arachne.exts;

public interface Gb5DomainMap {
	String getGbkDomain(String gb5Domain);
}
