/*
 * Encrypts field text with a key and algorithm supplied by subclasses. The UTF-8 bytes are
 * encrypted, base64-encoded and prefixed, and decrypt strips the prefix, decodes and decrypts. The
 * decryptOnly flag is only stored here and is not read by these methods.
 */
package net.galnenia.thunwind.map;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import net.galnenia.commons.security.SecurityUtils;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.StringUtils;

public abstract class BaseFieldEncryptor implements FieldEncryptor{

	private boolean decryptOnly;
	
	public boolean isDecryptOnly() {
		return decryptOnly;
	}

	public void setDecryptOnly(boolean decryptOnly) {
		this.decryptOnly = decryptOnly;
	}

	/**
	 * The null default is passed on to SecurityUtils unchanged.
	 */
	public String getAlgorithm() {
		return null;
	}

	public String getPrefix(){
		return "$:";
	}
	
	@Override
	public String encrypt(String text) throws Exception {
		String algorithm = getAlgorithm();
		byte[] bs = SecurityUtils.secretEncrypt(text.getBytes(StandardCharsets.UTF_8), getKey(), algorithm);
		String result = CommonUtils.byteArrayToBase64(bs);
		String prefix = getPrefix();
		if (!StringUtils.isEmpty(prefix)) result = prefix + result;
		return result;
	}

	@Override
	public String decrypt(String text) throws Exception {
		String prefix = getPrefix();
		// The prefix is stripped only when present, so values stored without it are accepted too.
		if(text.startsWith(prefix))text = text.substring(prefix.length());
		byte[] bs;
		// Bad base64, a key lookup failure or a failed decryption all yield null instead of an
		// exception, whereas encrypt lets such errors propagate.
		try{
			bs = CommonUtils.base64ToByteArray(text);
		}catch(Exception e){
			return null;
		}
		if(bs != null){
			try{
				return new String(SecurityUtils.secretDecrypt(bs, getKey(), getAlgorithm()),"UTF-8");
			}catch(Exception e){
				return null;
			}
		}else return null;
	}
	
	public abstract Key getKey() throws Exception;

}
