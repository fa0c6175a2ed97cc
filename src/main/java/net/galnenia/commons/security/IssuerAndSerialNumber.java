/*
 * Pairs an issuer name with a certificate serial number. It converts to and from an ASN.1 SEQUENCE
 * with the issuer first and the integer second.
 */
package net.galnenia.commons.security;

import java.math.BigInteger;

public class IssuerAndSerialNumber implements Asn1Object {
	private static final long serialVersionUID = 3604514769751036842L;

	private DistinguishedName issuer;
	private BigInteger serialNumber;

	public IssuerAndSerialNumber(DistinguishedName issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public IssuerAndSerialNumber() {
	}

	/**
	 * Reads by position: 0 is the issuer name and 1 the INTEGER serial number.
	 */
	public IssuerAndSerialNumber(Asn1 asn1) {
	    issuer = new DistinguishedName(asn1.getItems().get(0));
		serialNumber = (BigInteger) asn1.getItems().get(1).getValue();
    }

	public DistinguishedName getIssuer() {
		return issuer;
	}

	public void setIssuer(DistinguishedName issuer) {
		this.issuer = issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public Asn1 toAsn1() {
	    // Both fields must be set first; a null issuer throws NullPointerException here.
	    return new Asn1(Asn1.Type.sequence).addItem(issuer.toAsn1())
			    .addItem(new Asn1(Asn1.Type.integer, serialNumber));
	}
}
