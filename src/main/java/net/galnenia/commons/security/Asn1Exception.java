/*
 * Decoding error carrying the partly parsed tree; Asn1.parseDer swaps in each enclosing node as it
 * propagates, so callers finally see the root.
 */
package net.galnenia.commons.security;

public class Asn1Exception extends SecurityUtilException{
	private static final long serialVersionUID = -2336612697468961056L;

	private Asn1 asn1;
	
	public Asn1Exception() {
	}

	public Asn1Exception(String message) {
		super(message);
	}

	public Asn1Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public Asn1Exception(Throwable cause) {
		super(cause);
	}

	public Asn1 getAsn1() {
		return asn1;
	}

	void setAsn1(Asn1 asn1) {
		this.asn1 = asn1;
	}
}
