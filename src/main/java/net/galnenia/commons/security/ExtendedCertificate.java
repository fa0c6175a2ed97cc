/*
 * Builds, signs and checks a certificate bundled with the attributes inherited from
 * PKCS9Attributes. The signed block is a SEQUENCE of version, the certificate's DER and the
 * attributes. The outer form adds the signature algorithm and a BIT STRING signature. The
 * certificate must be set before signing, verifying or encoding. Call sign after the last change,
 * because verify recomputes the signed bytes from the current fields.
 */
package net.galnenia.commons.security;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.UtilRuntimeException;

public class ExtendedCertificate extends PKCS9Attributes {
	private static final long serialVersionUID = -2849224291265536711L;

	private int version;
	private X509Certificate certificate;

	private Algorithm sigAlg;
	private byte[] signature;

	public ExtendedCertificate() {
	}

	public ExtendedCertificate(Asn1 asn1) throws SecurityUtilException {
		parse(asn1);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public Algorithm getSigAlg() {
		return sigAlg;
	}

	public void setSigAlg(Algorithm sigAlg) {
		this.sigAlg = sigAlg;
	}

	public String getSigAlgName() {
		return sigAlg.getName();
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public Asn1 getExtendedCertificateInfoAsn1() {
		Asn1 asn1 = new Asn1(Asn1.Type.sequence);
	    asn1.addItem(new Asn1(Asn1.Type.integer, BigInteger.valueOf(version)));
	    try {
		    // The certificate's own DER is parsed back into a tree, so it nests as an element
		    // rather than as opaque bytes.
		    asn1.addItem(Asn1.parseDer(certificate.getEncoded()));
	    } catch(Exception ex) {
		    ExceptionUtils.wrapException(ex);
	    }
		asn1.addItem(super.toAsn1());
		return asn1;
	}

	/**
	 * Mirrors getExtendedCertificateInfoAsn1: position 0 is the version, 1 the certificate, and 2
	 * the attributes, which are handed to the superclass.
	 */
	private void parseExtendedCertificateInfo(Asn1 asn1) throws SecurityUtilException {
		version = asn1.getItems().get(0).getInt();
		try {
			certificate = SecurityUtils.loadCertificate(asn1.getItems().get(1).toDer());
		} catch(Exception ex) {
			SecurityUtils.throwException(ex);
		}
		super.parse(asn1.getItems().get(2));
	}

	public byte[] getExtendedCertificateInfo() {
		return getExtendedCertificateInfoAsn1().toDer();
	}

	/**
	 * With no algorithm chosen, the certificate's own signature algorithm name is looked up and
	 * kept for later encoding.
	 */
	public void sign(PrivateKey key) throws SecurityUtilException {
		if(sigAlg == null)
			sigAlg = Algorithm.getAlgorithm(certificate.getSigAlgName());
		try {
			signature = SecurityUtils.sign(getExtendedCertificateInfo(), key, getSigAlgName());
		} catch(Exception ex) {
			SecurityUtils.throwException(ex);
		}
	}

	public boolean verify() throws SecurityUtilException  {
		try {
			// The signature is checked against the embedded certificate's public key over freshly
			// rebuilt info bytes.
			return SecurityUtils.verify(getSignature(), getExtendedCertificateInfo(), certificate.getPublicKey(), getSigAlgName());
		} catch(Exception ex) {
			SecurityUtils.throwException(ex);
			return false;
		}
	}

	@Override
	public Asn1 toAsn1() {
		return toAsn1(new Asn1(Asn1.Type.sequence));
	}

	/**
	 * Fills a caller-supplied container, letting ExtendedCertificateOrCertificate use its
	 * context-specific tag instead of a SEQUENCE.
	 */
	@Override
	public Asn1 toAsn1(Asn1 asn1) {
		asn1.addItem(getExtendedCertificateInfoAsn1());
		asn1.addItem(sigAlg.toAsn1());
		asn1.addItem(new Asn1(Asn1.Type.bitString, signature));

		return asn1;
	}

	/**
	 * Parse failures surface as the unchecked UtilRuntimeException, even through the constructor
	 * that declares SecurityUtilException.
	 */
	@Override
	protected void parse(Asn1 asn1) {
		try {
			parseExtendedCertificateInfo(asn1.getItems().get(0));
			sigAlg = Algorithm.parse(asn1.getItems().get(1));
			signature = (byte[]) asn1.getItems().get(2).getValue();
		} catch(SecurityUtilException ex) {
			throw new UtilRuntimeException(ex);
		}
	}
}
