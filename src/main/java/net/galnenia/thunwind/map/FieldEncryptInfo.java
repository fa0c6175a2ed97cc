/*
 * Pairs a FieldEncryptor with a decryptOnly flag, both fixed at construction and exposed only
 * through getters.
 */
package net.galnenia.thunwind.map;

public class FieldEncryptInfo
{
	private FieldEncryptor  encryptor;
	private boolean         decryptOnly;

	public FieldEncryptInfo(FieldEncryptor encryptor, boolean decryptOnly)
	{
		this.encryptor   = encryptor;
		this.decryptOnly = decryptOnly;
	}

	public FieldEncryptor getEncryptor()
	{
		return encryptor;
	}

	public boolean isDecryptOnly()
	{
		return decryptOnly;
	}
}
