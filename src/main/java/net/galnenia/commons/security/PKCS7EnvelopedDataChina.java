/*
 * Reuses all of the parent's envelope logic, but is parsed and encoded under ENVELOPED_DATA_CHINA.
 */
package net.galnenia.commons.security;

/**
 * 国密标识的pkcs7格式数字信封数据
 */
public class PKCS7EnvelopedDataChina extends PKCS7EnvelopedData {
	private static final long serialVersionUID = 8246470165824771414L;

	@Override
	public int[] getType() {
		return ENVELOPED_DATA_CHINA;
	}
}
