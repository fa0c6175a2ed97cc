package net.galnenia.commons.security;

import java.math.BigInteger;
import java.util.List;

/**
 * One recipient of enveloped data: the issuer and serial number of its certificate, the algorithm
 * of its key and the content key encrypted with that key.
 */
public class RecipientInfo implements Asn1Object {
	private static final long serialVersionUID = -4412783540906114259L;

	private DistinguishedName issuer;
	private BigInteger serialNumber;
	private Algorithm keyEncAlg;
	private byte[] encryptedKey;

	public RecipientInfo() {
	}

	/**
	 * Reads the version (skipped), the issuer and serial number, the key algorithm and the
	 * encrypted key by position, the order toAsn1 writes.
	 */
	public RecipientInfo(Asn1 asn1) throws SecurityUtilException {
		List<Asn1> items = asn1.getItems();
		// Item 0, the version, is not read; toAsn1 always writes 0.
		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(items.get(1));
		issuer = issuerAndSerialNumber.getIssuer();
		serialNumber = issuerAndSerialNumber.getSerialNumber();
		keyEncAlg = Algorithm.parse(items.get(2));
		// Item 3 must hold a byte[] value, as the OCTET STRING that toAsn1 writes does; any other
		// value fails the cast.
		encryptedKey = (byte[]) items.get(3).getValue();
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

	public void setKeyEncAlg(Algorithm keyEncAlg) {
		this.keyEncAlg = keyEncAlg;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	public void setEncryptedKey(byte[] encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	@Override
	public Asn1 toAsn1() {
		// version 0 for recipients named by issuer and serial number
		Asn1 asn1 = new Asn1(Asn1.Type.sequence);
		asn1.addItem(new Asn1(Asn1.Type.integer, BigInteger.ZERO));
		asn1.addItem(new IssuerAndSerialNumber(issuer, serialNumber).toAsn1());
		asn1.addItem(keyEncAlg.toAsn1());
		asn1.addItem(new Asn1(Asn1.Type.octetString, encryptedKey));
		return asn1;
	}
}
