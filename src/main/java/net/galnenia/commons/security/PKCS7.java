/*
 * Abstract base for PKCS#7 content types, used in two directions. To parse, the static parse
 * methods read the type identifier from item 0 of a ContentInfo sequence, create builds the
 * matching subclass, and the subclass's parseData fills its fields from the wrapped content. To
 * write, toAsn1 puts getType and the subclass's dataToAsn1 into that same two-item sequence. Each
 * subclass supplies its type, its content encoding, and an empty template that parse(int[],
 * byte[]) decodes bare content into.
 */
package net.galnenia.commons.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.galnenia.commons.util.IOUtils;

/**
 * pkcs7格式数据
 */
public abstract class PKCS7 implements Asn1Object {

	private static final long serialVersionUID = -6891724510900476322L;
	public static final int[] DATA = {1, 2, 840, 113549, 1, 7, 1};
	public static final int[] SIGNED_DATA = {1, 2, 840, 113549, 1, 7, 2};
	public static final int[] ENVELOPED_DATA = {1, 2, 840, 113549, 1, 7, 3};
	public static final int[] SIGNED_AND_ENVELOPED_DATA = {1, 2, 840, 113549, 1, 7, 4};
	public static final int[] DIGESTED_DATA = {1, 2, 840, 113549, 1, 7, 5};
	public static final int[] ENCRYPTED_DATA = {1, 2, 840, 113549, 1, 7, 6};

	public static final int[] DATA_CHINA = {1, 2, 156, 10197, 6, 1, 4, 2, 1};
	public static final int[] SIGNED_DATA_CHINA = {1, 2, 156, 10197, 6, 1, 4, 2, 2};
	public static final int[] ENVELOPED_DATA_CHINA = {1, 2, 156, 10197, 6, 1, 4, 2, 3};
	public static final int[] SIGNED_AND_ENVELOPED_DATA_CHINA = {1, 2, 156, 10197, 6, 1, 4, 2, 4};
	public static final int[] DIGESTED_DATA_CHINA = {1, 2, 156, 10197, 6, 1, 4, 2, 5};
	public static final int[] ENCRYPTED_DATA_CHINA = {1, 2, 156, 10197, 6, 1, 4, 2, 6};

	protected PKCS7() {
	}

	public abstract int[] getType();

	protected abstract void parseData(Asn1 asn1) throws SecurityUtilException;

	protected abstract Asn1 dataToAsn1();

	protected abstract Asn1 getEmptyDataAsn1();

	/**
	 * Matches identifiers by array contents with Arrays.equals, because a parsed array is never
	 * the same object as the constant. Only DATA, SIGNED_DATA and ENVELOPED_DATA and their _CHINA
	 * twins map to a class; any other identifier, including SIGNED_AND_ENVELOPED_DATA,
	 * DIGESTED_DATA and ENCRYPTED_DATA, reaches the exception.
	 */
	private static PKCS7 create(int[] type) throws SecurityUtilException {
		if (Arrays.equals(type, DATA)) {
			return new PKCS7Data();
		} else if (Arrays.equals(type, SIGNED_DATA)) {
			return new PKCS7SignedData();
		} else if (Arrays.equals(type, ENVELOPED_DATA)) {
			return new PKCS7EnvelopedData();
		} else if (Arrays.equals(type, DATA_CHINA)) {
			return new PKCS7DataChina();
		} else if (Arrays.equals(type, SIGNED_DATA_CHINA)) {
			return new PKCS7SignedDataChina();
		} else if (Arrays.equals(type, ENVELOPED_DATA_CHINA)) {
			return new PKCS7EnvelopedDataChina();
		}

		throw new SecurityUtilException("error pkcs7 type " + Asn1.oidToString(type));
	}

	public static PKCS7 parse(byte[] bs) throws SecurityUtilException {
		return parse(Asn1.parseDer(bs));
	}

	public static PKCS7 parse(InputStream in) throws SecurityUtilException, IOException {
		return parse(Asn1.parseDer(IOUtils.streamToBytes(in)));
	}

	/**
	 * Expects item 0 to be an object identifier whose value is an int[], and item 1 to be the [0]
	 * wrapper whose first child is the content; the shape is not checked before the cast and index
	 * reads.
	 */
	public static PKCS7 parse(Asn1 asn1) throws SecurityUtilException {
		int[] type = (int[]) asn1.getItems().get(0).getValue();

		PKCS7 pkcs7 = create(type);

		pkcs7.parseData(asn1.getItems().get(1).getItems().get(0));
		return pkcs7;
	}

	/**
	 * Handles bare content without the outer ContentInfo: the caller names the type, and the
	 * subclass's empty template decides how parseContent decodes bs, for example as an octet
	 * string for data.
	 */
	public static PKCS7 parse(int[] type, byte[] bs) throws SecurityUtilException {
		PKCS7 pkcs7 = create(type);
		Asn1 asn1 = pkcs7.getEmptyDataAsn1();
		asn1.parseContent(bs);

		pkcs7.parseData(asn1);
		return pkcs7;
	}

	@Override
	public Asn1 toAsn1() {
		Asn1 asn1 = new Asn1(Asn1.Type.sequence);

		asn1.addItem(new Asn1(Asn1.Type.objectIdentifer).setValue(getType()));
		// 0x20 is the constructed bit with tag number 0, which gives the explicit [0] wrapper that
		// parse(Asn1) unwraps with getItems().get(1).getItems().get(0).
		asn1.addItem(new Asn1(Asn1.AsnClass.contextSpecific, 0x20).addItem(dataToAsn1()));

		return asn1;
	}

	public byte[] getEncoded() {
		return toAsn1().toDer();
	}

	/**
	 * Returns only the content octets of the subclass's encoding, not the full DER; PKCS7Data
	 * overrides this to return its raw field instead.
	 */
	public byte[] getData() {
		Asn1 asn1 = dataToAsn1();
		return asn1.getContent();
	}
}
