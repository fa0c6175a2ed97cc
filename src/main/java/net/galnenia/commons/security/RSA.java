package net.galnenia.commons.security;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import net.galnenia.commons.util.CommonUtils;

/**
 * Textbook RSA on bare exponent and modulus values with PKCS#1 v1.5 padding, so a key kept as two
 * base64 numbers can encrypt and decrypt without a JCE key object. Block type 2 (random padding)
 * is for encryption with the public exponent, block type 1 (0xFF padding) for encryption with the
 * private exponent. Data longer than one block is split, and the cipher blocks, each as long as
 * the modulus, are concatenated.
 */
public final class RSA {

	public static final BigInteger DEFAULT_PUBLIC_EXPONENT = BigInteger.valueOf(65537);

	private RSA() {
	}

	public static BigInteger base64ToBigInteger(String s) {
		// Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more does not make the
		// number negative.
		return new BigInteger(1, CommonUtils.base64ToByteArray(s));
	}

	/**
	 * Writes the unsigned magnitude, without the sign byte that BigInteger.toByteArray may add.
	 */
	public static String bigIntegerToBase64(BigInteger i) {
		byte[] bs = i.toByteArray();
		// Example: 128 gives {0x00, 0x80}, written as {0x80}; zero stays {0x00}, as its length is
		// 1.
		if (bs.length > 1 && bs[0] == 0) {
			byte[] bs1 = new byte[bs.length - 1];
			System.arraycopy(bs, 1, bs1, 0, bs1.length);
			bs = bs1;
		}
		return CommonUtils.byteArrayToBase64(bs);
	}

	/**
	 * Encrypts the UTF-8 bytes of data and returns the cipher blocks in base64.
	 */
	public static String encrypt(String data, BigInteger exponent, BigInteger modulus, int blockType) {
		if (blockType != 1 && blockType != 2) {
			throw new IllegalArgumentException("error block type " + blockType);
		}
		// k is the modulus length in bytes: 2048 bits give 256, and 2047 bits also give 256.
		int k = (modulus.bitLength() + 7) / 8;
		// 11 bytes go to the header, the zero separator and at least eight padding bytes
		int max = k - 11;
		// The smallest usable modulus is 12 bytes, which leaves one data byte per block.
		if (max <= 0) {
			throw new IllegalArgumentException("modulus too short");
		}
		byte[] bs = data.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		// A do-while, so empty data still gives one block, all padding.
		do {
			int length = Math.min(max, bs.length - offset);
			byte[] block = new byte[k];
			block[0] = 0;
			block[1] = (byte) blockType;
			// Example: k = 256 and length 245 give psEnd 10, padding in bytes 2..9 (eight), the
			// separator at 10 and data in 11..255.
			int psEnd = k - length - 1;
			for (int i = 2; i < psEnd; i++) {
				if (blockType == 1) {
					block[i] = (byte) 0xFF;
				} else {
					byte b;
					do {
						b = (byte) SecurityUtils.SECURE_RANDOM.nextInt(256);
					} while (b == 0);
					block[i] = b;
				}
			}
			block[psEnd] = 0;
			System.arraycopy(bs, offset, block, psEnd + 1, length);
			offset += length;
			// The leading zero byte keeps the block below the modulus, which has more than 8(k -
			// 1) bits; toBytes makes every cipher block exactly k bytes, as decrypt requires.
			byte[] c = toBytes(new BigInteger(1, block).modPow(exponent, modulus), k);
			out.write(c, 0, c.length);
		} while (offset < bs.length);
		return CommonUtils.byteArrayToBase64(out.toByteArray());
	}

	/**
	 * Reverses encrypt with the other exponent of the pair; accepts both block types and throws
	 * when the length or the padding of a block is wrong.
	 */
	public static byte[] decrypt(byte[] bs, BigInteger exponent, BigInteger modulus) throws SecurityUtilException {
		int k = (modulus.bitLength() + 7) / 8;
		// Cipher text must be whole blocks of k bytes; empty input is rejected.
		if (bs.length == 0 || bs.length % k != 0) {
			throw new SecurityUtilException("error data length " + bs.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < bs.length; offset += k) {
			byte[] c = new byte[k];
			System.arraycopy(bs, offset, c, 0, k);
			BigInteger ci = new BigInteger(1, c);
			// A block at or above the modulus cannot have come from encrypt.
			if (ci.compareTo(modulus) >= 0) {
				throw new SecurityUtilException("error data");
			}
			byte[] block = toBytes(ci.modPow(exponent, modulus), k);
			// block[1] is a signed byte; only the values 1 and 2 pass the check below.
			int blockType = block[1];
			if (block[0] != 0 || (blockType != 1 && blockType != 2)) {
				throw new SecurityUtilException("error padding");
			}
			int i = 2;
			// Scans the padding up to the first zero, the separator; type 1 padding must be all
			// 0xFF.
			while (i < k && block[i] != 0) {
				if (blockType == 1 && block[i] != (byte) 0xFF) {
					throw new SecurityUtilException("error padding");
				}
				i++;
			}
			// the separator must exist and follow at least eight padding bytes
			if (i == k || i < 10) {
				// Example: i = 10 means padding in bytes 2..9, the eight-byte minimum.
				throw new SecurityUtilException("error padding");
			}
			// The data after the separator, which may be empty.
			out.write(block, i + 1, k - i - 1);
		}
		return out.toByteArray();
	}

	/**
	 * The unsigned value as exactly length bytes, left padded with zeros.
	 */
	private static byte[] toBytes(BigInteger i, int length) {
		byte[] bs = i.toByteArray();
		byte[] result = new byte[length];
		// toByteArray may add a sign byte and give length + 1 bytes; the low bytes are kept.
		if (bs.length > length) {
			System.arraycopy(bs, bs.length - length, result, 0, length);
		} else {
			// Example: 5 with length 4 gives {0, 0, 0, 5}.
			System.arraycopy(bs, 0, result, length - bs.length, bs.length);
		}
		return result;
	}
}
