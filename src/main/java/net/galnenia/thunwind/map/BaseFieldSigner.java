/*
 * Signs and checks field text in two ways. The first is an asymmetric signature using subclass
 * keys, SHA256withRSA by default. The second is an HMAC, HmacSHA256 by default. Both work over the
 * text's UTF-8 bytes and carry the result as base64. The autoVerify flag is only stored and
 * reported here.
 */
package net.galnenia.thunwind.map;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;

import net.galnenia.commons.security.SecurityUtils;
import net.galnenia.commons.util.CommonUtils;

public abstract class BaseFieldSigner implements FieldSigner{

	private boolean autoVerify;
	
	public String getSignAlgorithm() {
		return "SHA256withRSA";
	}
	
	public String getHmacAlgorithm() {
		return "HmacSHA256";
	}

	public abstract PrivateKey getPrivateKey() throws Exception;
	public abstract PublicKey getPublicKey() throws Exception;
	public abstract byte[] getHmacKey() throws Exception;
	
	@Override
	public boolean isAutoVerify() {
		return autoVerify;
	}

	public void setAutoVerify(boolean autoVerify) {
		this.autoVerify = autoVerify;
	}

	@Override
	public String sign(String text) throws Exception {
		String algorithm = getSignAlgorithm();
		byte[] bs = SecurityUtils.sign(text.getBytes(StandardCharsets.UTF_8), getPrivateKey(), algorithm);
		return CommonUtils.byteArrayToBase64(bs);
	}

	@Override
	public boolean verifySign(String text, String sign) throws Exception {
		String algorithm = getSignAlgorithm();
		byte[] bs;
		try{
			bs = CommonUtils.base64ToByteArray(sign);
		}catch(Exception e){
			return false;
		}
		return SecurityUtils.verify(bs, text.getBytes(StandardCharsets.UTF_8), getPublicKey(), algorithm);
	}

	@Override
	public String hmac(String text) throws Exception {
		String algorithm = getHmacAlgorithm();
		return CommonUtils.byteArrayToBase64(SecurityUtils.hmac(getHmacKey(), text.getBytes(StandardCharsets.UTF_8), algorithm));
	}

	@Override
	public boolean verifyHmac(String text, String hamc) throws Exception {
		// The HMAC is recomputed with the current key and compared with MessageDigest.isEqual; a
		// null stored value gives false.
		String result = this.hmac(text);
		// Compares the recomputed base64 HMAC text byte for byte, so the stored value must use the same
		// base64 encoding exactly.
		return hamc != null && MessageDigest.isEqual(result.getBytes(StandardCharsets.UTF_8), hamc.getBytes(StandardCharsets.UTF_8));
	}

}
