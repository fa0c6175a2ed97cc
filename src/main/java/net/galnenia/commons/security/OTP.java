package net.galnenia.commons.security;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;

/**
 * HOpt口令的计算与校验
 */
public class OTP {
	protected byte[] key;
	/**
	 * Number of decimal characters returned by hopt; default 6.
	 */
	protected int digit = 6;
	protected String algorithm = "HmacSHA1";

	/**
	 * 获取密钥
	 *
	 * @return 密钥
	 */
	public byte[] getKey() {
		return key;
	}

	/**
	 * 设置密钥
	 *
	 * @param key 密钥
	 */
	public void setKey(byte[] key) {
		this.key = key;
	}

	/**
	 * 获取输出的位数
	 *
	 * @return 位数
	 */
	public int getDigit() {
		return digit;
	}

	/**
	 * 设置计算中输出的位数
	 *
	 * @param digit 输出的位数
	 */
	public void setDigit(int digit) {
		this.digit = digit;
	}

	/**
	 * 获取摘要算法，默认为HmacSHA1
	 *
	 * @return 摘要算法
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * 设置摘要算法，默认为HmacSHA1
	 *
	 * @param algorithm 摘要算法
	 */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * 计算HOpt的输出值
	 *
	 * @param key 密钥
	 * @param count 计数器
	 * @return 计算出的值
	 * @throws Exception 出现错误
	 */
	public String hopt(byte[] key, long count) throws Exception {
		return hopt(key, count, digit, algorithm);
	}

	/**
	 * 使用实例中的key计算HOpt的输出值
	 *
	 * @param count 计数器
	 * @return 计算出的值
	 * @throws Exception 出现错误
	 */
	public String hopt(long count) throws Exception {
		return hopt(key, count, digit, algorithm);
	}

	/**
	 * 使用实例中的key计算hopt，并验证是否与opt相同
	 * @param opt 校验的hopt口令
	 * @param count 计数器
	 * @return 校验结果
	 * @throws Exception 出现错误
	 */
	public boolean checkHopt0(String opt, long count) throws Exception {
		return checkHopt0(opt, key, count);
	}

	/**
	 * 计算hopt，并验证是否与opt相同
	 * @param opt 校验的hopt口令
	 * @param key 密钥
	 * @param count 计数器
	 * @return 校验结果
	 * @throws Exception 出现错误
	 */
	public boolean checkHopt0(String opt, byte[] key, long count) throws Exception {
		// An empty code is rejected with an exception instead of returning false.
		if (StringUtils.isEmpty(opt)) {
			throw new IllegalArgumentException("opt cannot be null");
		}

		String s = hopt(key, count);

		// Comparison is exact string equality, so leading zeros in opt must match.
		return s.equals(opt);
	}

	/**
	 * 验证opt口令
	 * @param opt 密码口令
	 * @param key 密钥
	 * @param count 计数器
	 * @param left 计数器向左计算次数
	 * @param right 计数器向右计算次数
	 * @return 校验结果
	 * @throws Exception 出现错误
	 */
	public boolean checkHopt(String opt, byte[] key, long count, int left, int right) throws Exception {
		// Tries counters from count-left to count+right inclusive and stops at the first match;
		// with left 1 and right 2 that is four tries.
		for (int i = -left; i <= right; i++) {
			if (checkHopt0(opt, key, count + i)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 验证opt口令
	 * @param opt 密码口令
	 * @param count 计数器
	 * @param left 计数器向左计算次数
	 * @param right 计数器向右计算次数
	 * @return 校验结果
	 * @throws Exception 出现错误
	 */
	public boolean checkHopt(String opt, long count, int left, int right) throws Exception {
		return checkHopt(opt, key, count, left, right);
	}

	/**
	 * 计算HOpt的输出值
	 *
	 * @param key 密钥
	 * @param count 计数器
	 * @param digit 输出的位数
	 * @return 计算出的值
	 * @throws Exception 出现错误
	 */
	public static String hopt(byte[] key, long count, int digit) throws Exception {
		// Static form always uses HmacSHA1 regardless of any instance setting.
		return hopt(key, count, digit, "HmacSHA1");
	}

	/**
	 * 计算HOpt的输出值
	 *
	 * @param key 密钥
	 * @param count 计数器
	 * @param digit 输出的位数
	 * @param algorithm 摘要算法
	 * @return 计算出的值
	 * @throws Exception 出现错误
	 */
	public static String hopt(byte[] key, long count, int digit, String algorithm) throws Exception {
		if (key == null) {
			throw new IllegalArgumentException("key cannot be null");
		}

		// An empty or null algorithm falls back to HmacSHA1 rather than failing.
		if (StringUtils.isEmpty(algorithm)) {
			algorithm = "HmacSHA1";
		}

		byte[] hmac = SecurityUtils.hmac(key, IOUtils.longToBytes(count), algorithm);

		// The low four bits of the last HMAC byte pick the offset, 0 to 15, so four bytes from it
		// always fit in a 20-byte SHA-1 result.
		int offset = hmac[hmac.length - 1] & 0xF;
		// The top bit of the four bytes is masked off (RFC 4226 dynamic truncation), so x is never
		// negative.
		int x = IOUtils.bytesToInt(hmac, offset) & 0x7FFFFFFF;

		String s = Integer.toString(x);

		// Shorter results are padded with leading zeros; longer ones keep only the last digit
		// characters, e.g. "1234567890" with digit 6 gives "567890".
		if (s.length() < digit) {
			return StringUtils.leftPad(s, digit, '0');
		} else {
			return s.substring(s.length() - digit);
		}
	}
}
