/*
 * Same octet-string content as PKCS7Data, but recognised and written under DATA_CHINA.
 */
package net.galnenia.commons.security;

/**
 * 国密标识的pkcs7格式data数据
 */
public class PKCS7DataChina extends PKCS7Data {

	private static final long serialVersionUID = 6862100929906495627L;

	public PKCS7DataChina() {

	}

	public PKCS7DataChina(byte[] data) {
		super(data);
	}

	@Override
	public int[] getType() {
		return DATA_CHINA;
	}
}
