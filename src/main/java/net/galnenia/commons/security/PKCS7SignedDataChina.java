/*
 * Signed data identical to its parent except for the content type it reports.
 */
package net.galnenia.commons.security;

/**
 * 国密标识的pkcs7格式签名数据
 */
public class PKCS7SignedDataChina extends PKCS7SignedData {
	private static final long serialVersionUID = -6062375930419683357L;

	@Override
	public int[] getType() {
		return SIGNED_DATA_CHINA;
	}
}
