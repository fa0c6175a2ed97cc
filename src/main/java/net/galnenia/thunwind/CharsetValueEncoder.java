/*
 * Escapes a configured set of characters in string values as backslash-u hex text and reverses
 * that on decode. Every character of the config string becomes one entry of chars, paired by index
 * with its escape in codes.
 */
package net.galnenia.thunwind;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;

public class CharsetValueEncoder implements ValueEncoder {

	private String[] chars;
	private String[] codes;

	public CharsetValueEncoder(String config) {
		init(config);
	}

	public CharsetValueEncoder(InputStream in) throws IOException {
		init(in);
	}

	public static CharsetValueEncoder getDefaultEncoder() throws IOException {
		// Returns null when thunwind_charset.txt does not exist under the real path.
		String path = SystemConfig.getInstance().getRealPath("/thunwind_charset.txt");
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			return new CharsetValueEncoder(new FileInputStream(file));
		}
		return null;
	}

	private void init(InputStream in) throws IOException {
		byte[] bytes = IOUtils.streamToBytes(in);
		// The charset is detected from the bytes; UTF-8 is used when detection returns null.
		String charset = IOUtils.testCharset(bytes);
		if (charset == null) {
			charset = "UTF-8";
		}
		init(new String(bytes, charset));
	}

	private void init(String s) {
		int n = s.length();
		chars = new String[n];
		codes = new String[n];
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);

			chars[i] = Character.toString(c);
			codes[i] = "\\\\u" + StringUtils.leftPad(Integer.toString(c, 16), 4, '0');

		}
	}

	@Override
	public Object encode(Object value) {
		// Each entry is replaced in config order. Non-String values give null rather than the
		// input.
		if (value instanceof String && chars != null) {
			String s = (String) value;
			for (int i = 0; i < chars.length; i++) {
				String c = chars[i];
				s = s.replace(c, codes[i]);
			}
			return s;
		}
		return null;
	}

	@Override
	public Object decode(Object value) {
		if (value instanceof String && chars != null) {
			String s = (String) value;
			for (int i = 0; i < codes.length; i++) {
				String c = codes[i];
				s = s.replace(c, chars[i]);
			}
			return s;
		}
		return null;
	}

}
