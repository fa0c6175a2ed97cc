package net.galnenia.commons.security;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * pkcs7格式的签名数据: version, the digest algorithms, the signed content, the certificates and
 * the signer infos. Each signer info holds the version, the signer's issuer and serial number,
 * the digest algorithm, the key algorithm and the signature over the content.
 */
public class PKCS7SignedData extends PKCS7 {

	private static final long serialVersionUID = -2750365613212474061L;

	/**
	 * SHA-2 digests that certificates commonly name (e.g. "SHA256withRSA") but Algorithm has no
	 * constant for.
	 */
	private static final Algorithm[] DIGESTS = {
			new BaseAlgorithm(new int[] { 2, 16, 840, 1, 101, 3, 4, 2, 1 }, "SHA256"),
			new BaseAlgorithm(new int[] { 2, 16, 840, 1, 101, 3, 4, 2, 2 }, "SHA384"),
			new BaseAlgorithm(new int[] { 2, 16, 840, 1, 101, 3, 4, 2, 3 }, "SHA512") };

	/**
	 * Version 1 stays unless parseData reads another; sign never changes it.
	 */
	private int version = 1;
	private List<Algorithm> digestAlgs = new ArrayList<Algorithm>();
	private PKCS7 contentInfo;
	private List<ExtendedCertificateOrCertificate> certificates = new ArrayList<ExtendedCertificateOrCertificate>();
	/**
	 * Signer infos are kept as their ASN.1 trees and written back unchanged.
	 */
	private List<Asn1> signerInfos = new ArrayList<Asn1>();

	@Override
	public int[] getType() {
		return SIGNED_DATA;
	}

	/**
	 * Items after the content info are the optional tagged certificates ([0]) and CRLs ([1], not
	 * kept), then the SET of signer infos.
	 */
	@Override
	protected void parseData(Asn1 asn1) throws SecurityUtilException {
		List<Asn1> items = asn1.getItems();
		// Position 0 is the version, 1 the SET of digest algorithms and 2 the content info;
		// parsing fails on fewer items.
		this.version = items.get(0).getInt();
		for (Asn1 alg : items.get(1).getItems()) {
			digestAlgs.add(parseDigestAlg(alg));
		}
		// The content info is parsed as a PKCS7 of its own and written back through its toAsn1.
		this.contentInfo = PKCS7.parse(items.get(2));
		for (int i = 3; i < items.size(); i++) {
			Asn1 item = items.get(i);
			// The signer infos are the only universal-class item here (a SET); the certificates
			// and CRLs are context-specific.
			if (item.getAsnClass() == Asn1.AsnClass.universal) {
				// Each signer info is kept as its tree; a second universal item would add to the
				// same list.
				signerInfos.addAll(item.getItems());
			} else if (item.getType() == 0x20) {
				for (Asn1 certificate : item.getItems()) {
					certificates.add(new ExtendedCertificateOrCertificate(certificate));
				}
			}
		}
	}

	@Override
	protected Asn1 dataToAsn1() {
		Asn1 asn1 = new Asn1(Asn1.Type.sequence);
		asn1.addItem(new Asn1(Asn1.Type.integer, BigInteger.valueOf(version)));
		Asn1 algs = new Asn1(Asn1.Type.set);
		for (Algorithm alg : digestAlgs) {
			algs.addItem(alg.toAsn1());
		}
		asn1.addItem(algs);
		asn1.addItem(contentInfo.toAsn1());
		// The certificate set is optional and left out when there are no certificates.
		if (!certificates.isEmpty()) {
			Asn1 certs = new Asn1(Asn1.AsnClass.contextSpecific, 0x20);
			for (ExtendedCertificateOrCertificate certificate : certificates) {
				certs.addItem(certificate.toAsn1());
			}
			asn1.addItem(certs);
		}
		// The signer SET is always written, even when it is empty.
		Asn1 signers = new Asn1(Asn1.Type.set);
		for (Asn1 signerInfo : signerInfos) {
			signers.addItem(signerInfo);
		}
		asn1.addItem(signers);
		return asn1;
	}

	@Override
	protected Asn1 getEmptyDataAsn1() {
		return new Asn1(Asn1.Type.sequence);
	}

	private static Algorithm parseDigestAlg(Asn1 asn1) throws SecurityUtilException {
		// The OID is the first item of the AlgorithmIdentifier; the SHA-2 entries are checked
		// before Algorithm.parse, since Algorithm has no constants for them.
		int[] id = (int[]) asn1.getItems().get(0).getValue();
		for (Algorithm alg : DIGESTS) {
			if (Arrays.equals(alg.getIdentifier(), id)) {
				return alg;
			}
		}
		return Algorithm.parse(asn1);
	}

	private static Algorithm getDigestAlg(String name) throws SecurityUtilException {
		for (Algorithm alg : DIGESTS) {
			// The match is exact and case-sensitive: "SHA256" is found, "SHA-256" is not and goes
			// to Algorithm.getAlgorithm.
			if (alg.getName().equals(name)) {
				return alg;
			}
		}
		Algorithm alg = Algorithm.getAlgorithm(name);
		if (alg == null) {
			throw new SecurityUtilException("unsupported digest algorithm " + name);
		}
		return alg;
	}

	/**
	 * Signs data with the private key of certificate and embeds both the data and the
	 * certificate. The digest is the one the certificate's signature algorithm names, e.g.
	 * SHA256 for "SHA256withRSA", and the key algorithm that of the certificate's public key.
	 */
	public static PKCS7SignedData sign(byte[] data, X509Certificate certificate, PrivateKey key)
			throws SecurityUtilException {
		String sigAlgName = certificate.getSigAlgName();
		// Example: "SHA256withRSA" gives index 6 and digest name "SHA256"; the lower-case form is
		// looked for first, then "With".
		int index = sigAlgName.indexOf("with");
		if (index < 0) {
			index = sigAlgName.indexOf("With");
		}
		if (index < 0) {
			throw new SecurityUtilException("unsupported signature algorithm " + sigAlgName);
		}
		// The key algorithm comes from the public key, e.g. "RSA", not from the signature
		// algorithm name.
		String keyAlgName = certificate.getPublicKey().getAlgorithm();
		Algorithm digestAlg = getDigestAlg(sigAlgName.substring(0, index));
		Algorithm keyAlg = Algorithm.getAlgorithm(keyAlgName);
		if (keyAlg == null) {
			throw new SecurityUtilException("unsupported key algorithm " + keyAlgName);
		}

		PKCS7SignedData signedData = new PKCS7SignedData();
		signedData.digestAlgs.add(digestAlg);
		// The data is embedded in the content info, so the result carries its own content.
		signedData.contentInfo = new PKCS7Data(data);
		signedData.certificates.add(new ExtendedCertificateOrCertificate(certificate));

		Asn1 signerInfo = new Asn1(Asn1.Type.sequence);
		// Signer version 1 goes with the issuer-and-serial-number form that follows.
		signerInfo.addItem(new Asn1(Asn1.Type.integer, BigInteger.ONE));
		signerInfo.addItem(new IssuerAndSerialNumber(new DistinguishedName(certificate.getIssuerX500Principal()),
				certificate.getSerialNumber()).toAsn1());
		signerInfo.addItem(digestAlg.toAsn1());
		// No authenticated attributes are added, so the signature is over the data itself.
		signerInfo.addItem(keyAlg.toAsn1());
		try {
			// The JCA name is rebuilt as digest + "with" + key algorithm, e.g. "SHA256withRSA", so
			// a certificate name written with "With" still gives the usual form.
			byte[] signature = SecurityUtils.sign(data, key, sigAlgName.substring(0, index) + "with" + keyAlgName);
			signerInfo.addItem(new Asn1(Asn1.Type.octetString, signature));
		} catch (Exception ex) {
			SecurityUtils.throwException(ex);
		}
		// Added only after the signature, so a signer info without one is never kept.
		signedData.signerInfos.add(signerInfo);
		return signedData;
	}
}
