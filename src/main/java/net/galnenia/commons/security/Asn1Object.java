/*
 * Contract for types that build their own Asn1 node.
 */
package net.galnenia.commons.security;

import java.io.Serializable;

public interface Asn1Object extends Serializable{
	public Asn1 toAsn1();
}
