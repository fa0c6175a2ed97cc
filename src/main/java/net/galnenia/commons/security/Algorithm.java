package net.galnenia.commons.security;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.ExceptionUtils;

/**
 * Base class of an Algorithm. It is used to parse an Algorithm and encode it in an Asn.1 Message. 
 */
public abstract class Algorithm implements Asn1Object {
	private static final long serialVersionUID = -2591261156962350237L;

	/**
	 * Message digest algorithm SHA.
	 */
	public static final Algorithm SHA = new BaseAlgorithm(new int[] { 1, 3, 14, 3, 2, 18 }, "SHA");

	/**
	 * Message digest algorithm SHA1.
	 */
	public static final Algorithm SHA1 = new BaseAlgorithm(new int[] { 1, 3, 14, 3, 2, 26 }, "SHA1");

	/**
	 * Message digest algorithm MD2.
	 */
	public static final Algorithm MD2 = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 2, 2 }, "MD2");

	/**
	 * Message digest algorithm MD4.
	 */
	public static final Algorithm MD4 = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 2, 4 }, "MD4");

	/**
	 * Message digest algorithm MD5.
	 */
	public static final Algorithm MD5 = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 2, 5 }, "MD5");

	/**
	 * Cipher algorithm AES 128.
	 */
	public static final Algorithm AES128 = new BaseAlgorithm(new int[] { 2, 16, 840, 1, 101, 3, 4, 1, 2 }, "AES_128");

	/**
	 * Cipher algorithm AES 192.
	 */
	public static final Algorithm AES192 = new BaseAlgorithm(new int[] { 2, 16, 840, 1, 101, 3, 4, 1, 22 }, "AES_192");

	/**
	 * Cipher algorithm AES 256.
	 */
	public static final Algorithm AES256 = new BaseAlgorithm(new int[] { 2, 16, 840, 1, 101, 3, 4, 1, 42 }, "AES_256");

	/**
	 * Cipher algorithm DES.
	 */
	public static final Algorithm DES = new BaseAlgorithm(new int[] { 1, 3, 14, 3, 2, 7 }, "DES");

	/**
	 * Key pair algorithm RSA.
	 */
	public static final Algorithm RSA = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 1, 1, 1 }, "RSA");

	/**
	 * Key pair algorithm DSA.
	 */
	public static final Algorithm DSA = new BaseAlgorithm(new int[] { 1, 2, 840, 10040, 4, 1 }, "DSA");

	/**
	 * Key pair algorithm DSA with OIW identifier.
	 */
	public static final Algorithm DSA_1 = new BaseAlgorithm(new int[] { 1, 3, 14, 3, 2, 12 }, "DSA");

	/**
	 * Signature algorithm MD2 with RSA.
	 */
	public static final Algorithm MD2_WITH_RSA = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 1, 1, 2 },
			"MD2withRSA");

	/**
	 * Signature algorithm MD4 with RSA.
	 */
	public static final Algorithm MD4_WITH_RSA = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 1, 1, 3 },
			"MD4withRSA");

	/**
	 * Signature algorithm MD5 with RSA.
	 */
	public static final Algorithm MD5_WITH_RSA = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 1, 1, 4 },
			"MD5withRSA");

	/**
	 * Signature algorithm SHA1 with RSA.
	 */
	public static final Algorithm SHA1_WITH_RSA = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 1, 1, 5 },
			"SHA1withRSA");

	/**
	 * Signature algorithm SHA1 with RSA with OIW identifier.
	 */
	public static final Algorithm SHA1_WITH_RSA_1 = new BaseAlgorithm(new int[] { 1, 3, 14, 3, 2, 29 },
			"SHA1withRSA");

	/**
	 * Signature algorithm SHA256 with RSA.
	 */
	public static final Algorithm SHA256_WITH_RSA = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 1, 1, 11 },
			"SHA256withRSA");

	/**
	 * Signature algorithm SHA384 with RSA.
	 */
	public static final Algorithm SHA384_WITH_RSA = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 1, 1, 12 },
			"SHA384withRSA");

	/**
	 * Signature algorithm SHA512 with RSA.
	 */
	public static final Algorithm SHA512_WITH_RSA = new BaseAlgorithm(new int[] { 1, 2, 840, 113549, 1, 1, 13 },
			"SHA512withRSA");

	/**
	 * Signature algorithm SHA1 with DSA.
	 */
	public static final Algorithm SHA1_WITH_DSA = new BaseAlgorithm(new int[] { 1, 2, 840, 10040, 4, 3 }, "SHA1withDSA");

	/**
	 * Signature algorithm SHA1 with DSA with OIW identfier.
	 */
	public static final Algorithm SHA1_WITH_DSA_1 = new BaseAlgorithm(new int[] { 1, 3, 14, 3, 2, 13 }, "SHA1withDSA");

	/**
	 * Signature algorithm SHA1 with DSA with OIW identfier.
	 */
	public static final Algorithm SHA1_WITH_DSA_2 = new BaseAlgorithm(new int[] { 1, 3, 14, 3, 2, 27 }, "SHA1withDSA");

	/**
	 * Key pair algorithm SM2.
	 */
	public static final Algorithm SM2 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 301 }, "SM2");
	public static final Algorithm SM2_1 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 301, 1 }, "SM2-1");
	public static final Algorithm SM2_2 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 301, 2 }, "SM2-2");
	public static final Algorithm SM2_3 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 301, 3 }, "SM2-3");

	/**
	 * Hash algorithm SM3.
	 */
	public static final Algorithm SM3 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 401 }, "SM3");
	public static final Algorithm SM3_1 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 401 }, "SM3");
	public static final Algorithm SM3_2 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 401, 1 }, "SM3-1");

	/**
	 * Cipher algorithm SM4.
	 */
	public static final Algorithm SM4 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 104, 2 }, "SM4-2");

	/**
	 * Signature algorithm SM3 with SM2.
	 */
	public static final Algorithm SM3_WITH_SM2 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 501 }, "SM3withSM2");
	public static final Algorithm SHA1_WITH_SM2 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 502 }, "SHA1withSM2");
	public static final Algorithm SHA256_WITH_SM2 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 503 }, "SHA256withSM2");
	public static final Algorithm RSA_WITH_SM3 = new BaseAlgorithm(new int[] { 1, 2, 156, 10197, 1, 504 }, "SM3withRSA");

	/**
	 * Several constants share a name (for example "SHA1withDSA" three times), and some share an
	 * identifier. getAlgorithm returns the first match in reflection order, which the JVM does not
	 * guarantee, so which of the duplicates comes back may vary.
	 */
	private static final List<Algorithm> ALGORITHMS = new ArrayList<Algorithm>();

	private static final Map<String, Class<? extends Algorithm>> ALGORITHM_TYPES = new HashMap<String, Class<? extends Algorithm>>();

	/*
	 * finds all pre created algorithms in this class.
	 */
	static {
		// This block must stay below the constant declarations and the ALGORITHMS list. Static
		// fields initialize in textual order, so moving it up would read null constants or add to
		// a list that is not yet created.
		Field[] fields = Algorithm.class.getFields();
		for (Field f : fields) {
			// getFields returns only public fields. Only those declared with exactly type
			// Algorithm are collected, so a constant declared with a subclass type would not be
			// found by getAlgorithm.
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == Algorithm.class) {
				try {
					ALGORITHMS.add((Algorithm) f.get(null));
				} catch (IllegalAccessException e) {
					ExceptionUtils.logException(e);
				}
			}
		}
	}

	/**
	 * Returns the identifier of the algorithm.
	 * 
	 * @return the identifier of the algorithm
	 */
	public abstract int[] getIdentifier();

	/**
	 * Returns the name of the algorithm.
	 * 
	 * @return the name of the algorithm
	 */
	public abstract String getName();

	protected abstract Asn1 argsToAsn1();

	protected abstract void parseArgs(Asn1 args);

	@Override
	public Asn1 toAsn1() {
		Asn1 alg = new Asn1(Asn1.Type.sequence);
		alg.addItem(new Asn1(Asn1.Type.objectIdentifer, getIdentifier()));
		// The parameters element is always written. argsToAsn1 has to return an element rather
		// than null, and algorithms without parameters should return a nil element so that parse
		// takes the pre-created lookup path.
		alg.addItem(argsToAsn1());
		return alg;
	}

	/**
	 * Returns a algorithm instance parsed from an asn.1 representation.
	 *
	 * @param algorithm
	 *            asn.1 representation of the algorithm
	 * @return algorithm instance
	 * @throws SecurityUtilException
	 *             if algorithm can't be parsed
	 */
	public static Algorithm parse(Asn1 algorithm) throws SecurityUtilException {
		// Expects a sequence whose first item is an object identifier and whose second is the
		// parameters. Fewer items, or other value types, end in a runtime exception rather than a
		// SecurityUtilException.
		int[] id = (int[]) ((Asn1) algorithm.getItems().get(0)).getValue();
		Asn1 args = (Asn1) algorithm.getItems().get(1);
		// The dotted string form is the key for ALGORITHM_TYPES and the text of the error message.
		String strid = Asn1.oidToString(id);
		// With nil parameters, only pre-created constants are considered. An identifier that is
		// known only in ALGORITHM_TYPES falls through to the unsupported exception here.
		if (args.isType(Asn1.Type.nil)) {
			Algorithm a = Algorithm.getAlgorithm(id);
			if (a != null) {
				return a;
			}
		} else {
			// Non-nil parameters are resolved only through classes registered under the dotted
			// identifier string. Pre-created constants are never returned on this path.
			Class<? extends Algorithm> realClass = ALGORITHM_TYPES.get(strid);
			if (realClass != null) {
				try {
					// The registered class needs an accessible no-argument constructor. Each parse
					// creates a fresh instance, which then reads its own parameters.
					Algorithm alg = realClass.newInstance();
					alg.parseArgs(args);
					return alg;
				} catch (Exception e) {
					ExceptionUtils.wrapException(e);
				}
			}
		}

		// Reached when no constant or registered class matches, and also when the instantiation
		// above fails and wrapException returns without throwing.
		throw new SecurityUtilException("unsupported algorithm " + strid);
	}

	/**
	 * Returns a pre created algorithm with the given name.
	 * 
	 * @param name
	 *            name of the algorithm
	 * @return pre created algorithm or null if no algorithm with the given name
	 *         is found
	 */
	public static Algorithm getAlgorithm(String name) {
		// Matching is case-sensitive and exact, so "sha1" does not find SHA1. A null name gives
		// null, because equals on a real name never matches null.
		for (Algorithm a : ALGORITHMS) {
			if (a.getName().equals(name)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Returns a pre created algorithm with the given identifier.
	 * 
	 * @param id
	 *            identifier of the algorithm
	 * @return pre created algorithm or null if no algorithm with the given
	 *         identifier is found
	 */
	public static Algorithm getAlgorithm(int[] id) {
		for (Algorithm a : ALGORITHMS) {
			// Arrays.equals compares the whole array: a prefix such as the SM2 arc does not match
			// the longer SM2_1 identifier. A null id matches nothing, since every constant has a
			// non-null identifier.
			if (Arrays.equals(a.getIdentifier(), id)) {
				return a;
			}
		}
		return null;
	}
}
