/*
 * One certificate extension: OID, critical flag and raw value bytes. It is encoded as a SEQUENCE
 * in which the flag appears only when true.
 */
package net.galnenia.commons.security;

import java.util.List;

public class Extension implements Asn1Object {
	private static final long serialVersionUID = 150147114464924616L;

	private int[] oid;
	private boolean critical;
	private byte[] value;

	/**
	 * Rejects a null OID or value, so toAsn1 always has both.
	 */
	public Extension(int[] oid, byte[] value, boolean critical) {
		if(oid == null)
			throw new NullPointerException("oid cannot be null");
		if(value == null)
			throw new NullPointerException("value cannot be null");

		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	public Extension(int[] oid, byte[] value) {
		this(oid, value, false);
	}

	public Extension(Asn1 asn1) {
		parse(asn1);
	}

	public int[] getOid() {
		return oid;
	}

	public boolean isCritical() {
		return critical;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public Asn1 toAsn1() {
		Asn1 asn1 = new Asn1(Asn1.Type.sequence);
		asn1.addItem(new Asn1(Asn1.Type.objectIdentifer, oid));
		// Leaving out a false flag matches the DER rule that a default value is not encoded, and
		// parse reads a missing flag as false.
		if(critical)
			asn1.addItem(new Asn1(Asn1.Type.bool, critical));
		asn1.addItem(new Asn1(Asn1.Type.octetString, value));
		return asn1;
	}

	private void parse(Asn1 asn1) {
		List<Asn1> list = asn1.getItems();
		oid = (int[]) list.get(0).getValue();
		// The value sits at index 1 without a flag and at index 2 with one; asn1 is reused to
		// point at it.
		asn1 = list.get(1);
		// the critical flag is optional
		if(asn1.isType(Asn1.Type.bool)) {
			critical = (boolean) asn1.getValue();
			asn1 = list.get(2);
		}
		value = (byte[]) asn1.getValue();
	}
}
