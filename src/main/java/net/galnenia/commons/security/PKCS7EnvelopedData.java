/*
 * Builds and opens enveloped data. To build, set encAlg, then call encrypt, which generates a
 * fresh secret key and encrypts the payload. Then call envelope once for each recipient
 * certificate to store that key encrypted under the certificate's public key; the static envelope
 * does this for one recipient. To open, unenvelope finds the recipient by issuer and serial
 * number, decrypts the key with the private key, and then decrypts the content. parseData and
 * dataToAsn1 map the fields to a sequence of version, recipient set and encrypted-content
 * sequence.
 */
package net.galnenia.commons.security;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * pkcs7格式的数字信封数据
 */
public class PKCS7EnvelopedData extends PKCS7 {

	private static final long serialVersionUID = -5832847067520002608L;
	private int version = 1;
	private List<RecipientInfo> recipientInfos = new ArrayList<RecipientInfo>();
	private int[] contentType;
	private Algorithm encAlg;
	private byte[] encryptedContent;

	/**
	 * The raw secret key from encrypt, held only in memory. parseData never sets it and it is not
	 * serialized, so a parsed or deserialized instance fails envelope's check and cannot gain new
	 * recipients.
	 */
	private transient byte[] encodedKey;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public List<RecipientInfo> getRecipientInfos() {
		return recipientInfos;
	}

	public void addRecipientInfo(RecipientInfo recipientInfo) {
		this.recipientInfos.add(recipientInfo);
	}

	public int[] getContentType() {
		return contentType;
	}

	public void setContentType(int[] contentType) {
		this.contentType = contentType;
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

	@Override
	public int[] getType() {
		return ENVELOPED_DATA;
	}

	@Override
	protected void parseData(Asn1 asn1) throws SecurityUtilException {
		List<Asn1> items = asn1.getItems();

		this.version = items.get(0).getInt();

		// Appends to the current list; create always supplies a fresh instance, so after parsing
		// the list holds only the parsed recipients.
		for (Asn1 recipientInfoAsn1 : items.get(1).getItems()) {
			addRecipientInfo(new RecipientInfo(recipientInfoAsn1));
		}

		List<Asn1> list = items.get(2).getItems();
		this.contentType = (int[])list.get(0).getValue();
		this.encAlg = Algorithm.parse(list.get(1));

		// The third element of the content sequence is optional; when it is absent,
		// encryptedContent stays null.
		if (list.size() > 2) {
			this.encryptedContent = (byte[])list.get(2).getValue();
		}
	}

	@Override
	protected Asn1 dataToAsn1() {
		Asn1 asn1 = new Asn1(Asn1.Type.sequence);

		asn1.addItem(new Asn1(Asn1.Type.integer, BigInteger.valueOf(version)));

		Asn1 set = new Asn1(Asn1.Type.set);
		for (RecipientInfo recipientInfo : recipientInfos) {
			set.addItem(recipientInfo.toAsn1());
		}

		asn1.addItem(set);

		Asn1 content = new Asn1(Asn1.Type.sequence);

		content.addItem(new Asn1(Asn1.Type.objectIdentifer, contentType));
		content.addItem(encAlg.toAsn1());
		content.addItem(new Asn1(Asn1.Type.octetString, encryptedContent));

		asn1.addItem(content);

		return asn1;

	}

	@Override
	protected Asn1 getEmptyDataAsn1() {
		return new Asn1(Asn1.Type.sequence);
	}

	/**
	 * A recipient matches when the string form of its stored issuer principal equals the
	 * certificate's issuer DN string and the serial numbers are equal; the method returns null
	 * when no entry matches.
	 */
	public RecipientInfo getRecipientInfo(X509Certificate certificate) {
		String issuer = certificate.getIssuerDN().toString();
		BigInteger serialNumber = certificate.getSerialNumber();

		if (recipientInfos != null) {
			for (RecipientInfo recipientInfo : recipientInfos) {
				if (recipientInfo.getIssuer().getPrincipal().toString().equals(issuer)
						&& recipientInfo.getSerialNumber().equals(serialNumber)) {
					return recipientInfo;
				}
			}
		}

		return null;
	}

	public void encrypt(byte[] data) throws SecurityUtilException {
		if (encAlg == null) {
			throw new NullPointerException("encAlg is null");
		}

		String algName = encAlg.getName();

		int size = 0;

		// 算法名形如"AES_128"，下划线后为密钥长度
		int i = algName.indexOf('_');
		// With no underscore, or a name that starts with one, size stays 0 and the whole name is
		// passed to generateSecretKey.
		if (i > 0) {
			size = Integer.parseInt(algName.substring(i + 1));
			algName = algName.substring(0, i);
		}

		try {
			Key key = SecurityUtils.generateSecretKey(algName, size);

			// Kept for later envelope calls. Calling encrypt again replaces both the key and the
			// content, and recipients added before that call keep the old encrypted key.
			encodedKey = key.getEncoded();

			encryptedContent = SecurityUtils.secretEncrypt(data, key, algName);
		} catch (Exception e) {
			SecurityUtils.throwException(e);
		}
	}

	public void envelope(X509Certificate certificate) throws SecurityUtilException {
		// encrypt must run before any envelope call, since both the key and the ciphertext come
		// from it.
		if (encodedKey == null || encryptedContent == null) {
			throw new IllegalStateException("encrypt first!");
		}

		RecipientInfo recipientInfo = new RecipientInfo();
		recipientInfo.setIssuer(new DistinguishedName(certificate.getIssuerX500Principal()));
		recipientInfo.setSerialNumber(certificate.getSerialNumber());

		PublicKey publicKey = certificate.getPublicKey();

		// The key-encryption algorithm is looked up from the public key's algorithm name, for
		// example "RSA".
		recipientInfo.setKeyEncAlg(Algorithm.getAlgorithm(publicKey.getAlgorithm()));

		try {
			recipientInfo.setEncryptedKey(SecurityUtils.publicEncrypt(encodedKey, publicKey));
		} catch (Exception e) {
			SecurityUtils.throwException(e);
		}

		addRecipientInfo(recipientInfo);
	}

	/**
	 * Sets the content type to DATA and runs encrypt before envelope, which is the order
	 * envelope's state check requires.
	 */
	public static PKCS7EnvelopedData envelope(byte[] data, X509Certificate certificate, Algorithm encAlg)
			throws SecurityUtilException {
		PKCS7EnvelopedData pkcs7EnvelopedData = new PKCS7EnvelopedData();
		pkcs7EnvelopedData.setEncAlg(encAlg);
		pkcs7EnvelopedData.setContentType(DATA);
		pkcs7EnvelopedData.setEncAlg(encAlg);
		pkcs7EnvelopedData.encrypt(data);
		pkcs7EnvelopedData.envelope(certificate);
		return pkcs7EnvelopedData;
	}

	public static PKCS7EnvelopedData envelope(byte[] data, X509Certificate certificate) throws SecurityUtilException {
		return envelope(data, certificate, Algorithm.AES128);
	}

	/**
	 * If no recipient matches, the call on a null recipientInfo fails inside the try block and
	 * goes to the same handler as decryption errors.
	 */
	public byte[] unenvelope(X509Certificate certificate, PrivateKey privateKey) throws SecurityUtilException {
		RecipientInfo recipientInfo = getRecipientInfo(certificate);

		try {
			byte[] key = SecurityUtils.privateDecrypt(recipientInfo.getEncryptedKey(), privateKey);

			String algName = encAlg.getName();
			// Only the algorithm name is needed here; the key length comes from the decrypted key,
			// so the "_128" style suffix is dropped.
			int i = algName.indexOf('_');
			if (i > 0) {
				algName = algName.substring(0, i);
			}

			byte[] dec = SecurityUtils.secretDecrypt(encryptedContent, key, algName);

			return dec;
		} catch (Exception e) {
			SecurityUtils.throwException(e);
		}

		return null;
	}

}
