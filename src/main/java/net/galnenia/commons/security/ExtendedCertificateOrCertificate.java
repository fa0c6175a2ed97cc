/*
 * Holds either an extended certificate or a plain X.509 certificate. The choice is made from the
 * element's tag when parsing, and the matching tag is written back. getFinalCertificate yields the
 * underlying plain certificate in both cases.
 */
package net.galnenia.commons.security;

import java.security.cert.X509Certificate;

import net.galnenia.commons.util.ExceptionUtils;

public class ExtendedCertificateOrCertificate implements Asn1Object {
	private static final long serialVersionUID = -6148066337747722803L;

	private ExtendedCertificate extendedCertificate;
	private X509Certificate certificate;

	private ExtendedCertificateOrCertificate() {
	}

	public ExtendedCertificateOrCertificate(Asn1 asn1) throws SecurityUtilException {
		// type 32 marks an extended certificate
		if(asn1.getType() == 32)
			this.extendedCertificate = new ExtendedCertificate(asn1);
		else {
			try {
			    certificate = SecurityUtils.loadCertificate(asn1.toDer());
			} catch(Exception ex) {
				SecurityUtils.throwException(ex);
			}
		}
	}

	public ExtendedCertificateOrCertificate(ExtendedCertificate extendedCertificate) {
	    this.extendedCertificate = extendedCertificate;
	}

	public ExtendedCertificateOrCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public ExtendedCertificate getExtendedCertificate() {
		return extendedCertificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public X509Certificate getFinalCertificate() {
		if(extendedCertificate != null)
			return extendedCertificate.getCertificate();

		return certificate;
	}

	@Override
	public Asn1 toAsn1() {
		// The context-specific tag 32 written here is what the parsing constructor tests for, so
		// encoding and parsing round-trip.
		if(extendedCertificate != null)
			return extendedCertificate.toAsn1(new Asn1(Asn1.AsnClass.contextSpecific, 32));
		else {
			try {
				return Asn1.parseDer(certificate.getEncoded());
			} catch(Exception ex) {
				ExceptionUtils.wrapException(ex); return null;
			}
		}
	}

	/**
	 * A plain certificate counts as verified; only the extended certificate's own signature is
	 * checked.
	 */
	public boolean verify() throws SecurityUtilException {
		return extendedCertificate == null || extendedCertificate.verify();
	}
}
