/*
 * Generates an RSA key pair through the JCE with the chosen size and public exponent, and keeps
 * only the modulus and private exponent; call generate before the getters, which give null until
 * then.
 */
package net.galnenia.commons.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Generates an RSA key pair of the given size and gives its modulus and private exponent as
 * numbers, for use with {@link RSA}.
 */
public class RSAKeyGenerator {

	private int bits;
	/**
	 * Read only by generate; later changes leave an existing key unchanged.
	 */
	private BigInteger publicExponent = RSA.DEFAULT_PUBLIC_EXPONENT;
	private BigInteger privateExponent;
	private BigInteger modulus;

	public RSAKeyGenerator(int bits) {
		this.bits = bits;
	}

	public void setPublicExponent(BigInteger publicExponent) {
		this.publicExponent = publicExponent;
	}

	public void generate() throws GeneralSecurityException {
		KeyPairGenerator generator = SecurityUtils.getKeyPairGenerator(SecurityUtils.RSA);
		generator.initialize(new RSAKeyGenParameterSpec(bits, publicExponent), SecurityUtils.SECURE_RANDOM);
		KeyPair keyPair = generator.generateKeyPair();
		// Both numbers come from the private key; the public key is dropped, since its exponent is
		// the one configured.
		RSAPrivateKey key = (RSAPrivateKey) keyPair.getPrivate();
		this.privateExponent = key.getPrivateExponent();
		this.modulus = key.getModulus();
	}

	public BigInteger getPrivateExponent() {
		return privateExponent;
	}

	public BigInteger getModulus() {
		return modulus;
	}
}
