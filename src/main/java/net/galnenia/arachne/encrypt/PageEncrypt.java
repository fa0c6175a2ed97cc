/*
 * Holds one process-wide RSA key pair for page data, set up lazily by the first public call. init
 * reads the stored pair through a PageEncryptStorer bean, falling back to the default file storer.
 * If that yields nothing usable, init generates a 2048-bit pair and saves it through the same
 * storer. modulusString doubles as the "loaded" flag, and every public method calls init before
 * using the shared modulus with the public or private exponent.
 */
package net.galnenia.arachne.encrypt;

import java.math.BigInteger;

import net.galnenia.arachne.PageConfig;
import net.galnenia.commons.security.RSA;
import net.galnenia.commons.security.RSAKeyGenerator;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.Tuple;

public final class PageEncrypt {
	private PageEncrypt(){}

	private static BigInteger publicExponent = RSA.DEFAULT_PUBLIC_EXPONENT;
	private static BigInteger privateExponent;
	private static BigInteger modulus;
	private static String modulusString;

	private static synchronized void init() throws Exception {
		// synchronized plus this null check means loading or generation runs once; later calls
		// only take the lock and return.
		if (modulusString == null) {
			PageEncryptStorer storer=PageConfig.getBean(PageEncryptStorer.class);
			if(storer==null){
				storer=DefaultPageEncryptStorer.INSTANCE;
			}
			Tuple<String, String> tuple = storer.load();
			if (tuple != null) {
				String e1 = tuple.getE1();
				String e2 = tuple.getE2();
				if (!StringUtils.isEmpty(e1) && !StringUtils.isEmpty(e2)) {
					try {
						modulus = RSA.base64ToBigInteger(e1);
						privateExponent = RSA.base64ToBigInteger(e2);
					} catch (Exception e) {
						// Clearing modulus on a bad stored value leaves modulusString null, so the
						// block below generates a fresh pair and overwrites the stored one.
						modulus = null;
					}
					if (modulus != null) {
						modulusString = e1;
					}
				}
			}
			if (modulusString == null) {
				RSAKeyGenerator generator = new RSAKeyGenerator(2048);
				generator.setPublicExponent(publicExponent);
				generator.generate();
				privateExponent = generator.getPrivateExponent();
				modulus = generator.getModulus();
				modulusString = RSA.bigIntegerToBase64(modulus);
				storer.save(modulusString, RSA.bigIntegerToBase64(privateExponent));
			}
		}
	}

	public static String getModulusString() throws Exception {
		init();
		return modulusString;
	}

	public static String encrypt(String data) throws Exception {
		init();
		return RSA.encrypt(data, publicExponent, modulus, 2);
	}

	public static String encryptWithPrivateKey(String data) throws Exception {
		init();
		return RSA.encrypt(data, privateExponent, modulus, 1);
	}

	/**
	 * Returns the input unchanged when it is not Base64. It also returns the input unchanged when
	 * decryption fails on fewer than 100 decoded bytes. A failure on 100 or more bytes yields
	 * null, so callers must handle null.
	 */
	private static String decrypt(String data, BigInteger exponent) {
		byte[] bs;
		try {
			bs = CommonUtils.base64ToByteArray(data);
		} catch (Exception e) {
			//非base64内容不解密
			return data;
		}
		try {
			return new String(RSA.decrypt(bs, exponent, modulus), "UTF-8");
		} catch(Exception e) {
			if(bs.length<100){//内容过短，不是RSA加密内容，不解密
				return data;
			}
		}
		return null;
	}

	public static String decrypt(String data) throws Exception {
		init();
		return decrypt(data, privateExponent);
	}

	public static String decryptWithPublicKey(String data) throws Exception {
		init();
		return decrypt(data, publicExponent);
	}
}
