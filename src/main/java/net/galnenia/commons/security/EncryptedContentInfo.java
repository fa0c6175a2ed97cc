/*
 * Holds the content type OID, encryption algorithm and encrypted bytes of an encrypted content
 * block, and converts them to and from an ASN.1 sequence in that fixed order.
 */
package net.galnenia.commons.security;

import java.util.List;

public class EncryptedContentInfo implements Asn1Object {
	private static final long serialVersionUID = 5275351389649519889L;

	private int[] type;
	private Algorithm encAlg;
	private byte[] encryptedContent;

	public EncryptedContentInfo() {
	}

	public EncryptedContentInfo(Asn1 asn1) throws SecurityUtilException {
		parse(asn1);
	}

	public int[] getType() {
		return type;
	}

	public void setType(int[] type) {
		this.type = type;
	}

	public Algorithm getEncAlg() {
		return encAlg;
	}

	public void setEncAlg(Algorithm encAlg) {
		this.encAlg = encAlg;
	}

	public byte[] getEncryptedContent() {
		return encryptedContent;
	}

	public void setEncryptedContent(byte[] encryptedContent) {
		this.encryptedContent = encryptedContent;
	}

	/**
	 * All three fields must be set first; a null encAlg throws NullPointerException here.
	 */
	@Override
	public Asn1 toAsn1() {
		Asn1 asn1 = new Asn1(Asn1.Type.sequence);
		asn1.addItem(new Asn1(Asn1.Type.objectIdentifer, type));
		asn1.addItem(encAlg.toAsn1());
		asn1.addItem(new Asn1(Asn1.Type.octetString, encryptedContent));
		return asn1;
	}

	/**
	 * Reads by position only: 0 is the type, 1 the algorithm, 2 the octet string.
	 */
	private void parse(Asn1 asn1) throws SecurityUtilException {
		List<Asn1> list = asn1.getItems();
		type = (int[]) list.get(0).getValue();
		encAlg = Algorithm.parse(list.get(1));
		encryptedContent = (byte[]) list.get(2).getValue();
	}
}
