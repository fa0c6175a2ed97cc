/*
 * Holds the plain data content type, which is a single octet string. parseData takes any Asn1
 * whose value is a byte array, and both dataToAsn1 and the empty template are octet strings, so
 * both parse paths in PKCS7 read it the same way.
 */
package net.galnenia.commons.security;

/**
 * pkcs7格式的data数据
 */
public class PKCS7Data extends PKCS7 {

	private static final long serialVersionUID = 6933394866198828495L;
	private byte[] data;

	public PKCS7Data() {

	}

	public PKCS7Data(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns the stored array itself rather than re-encoding it.
	 */
	@Override
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public int[] getType() {
		return DATA;
	}

	@Override
	protected void parseData(Asn1 asn1) throws SecurityUtilException {
		Object value = asn1.getValue();
		if (value instanceof byte[]) {
			this.data = (byte[]) value;
		} else {
			throw new SecurityUtilException("error data type for pkcs7data " + asn1.getType());
		}
	}

	@Override
	protected Asn1 dataToAsn1() {
		return new Asn1(Asn1.Type.octetString, data);
	}

	@Override
	protected Asn1 getEmptyDataAsn1() {
		return new Asn1(Asn1.Type.octetString);
	}

}
