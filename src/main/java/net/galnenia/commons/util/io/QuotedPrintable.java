/*
 * Converts bytes to a quoted-printable style string and back. Encoding writes '=' and every byte
 * outside '!' to '~', space included, as '=' plus two hex digits, and adds no line breaks.
 */
package net.galnenia.commons.util.io;

import java.io.ByteArrayOutputStream;

public final class QuotedPrintable {
	private QuotedPrintable() {
	}

	public static String byteArrayToQuotedPrintable(final byte[] bytes) {
		StringBuilder buffer = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			if (b == '=') {
				buffer.append("=3D");
			} else if (b < '!' || b > '~') {
				buffer.append('=');
				buffer.append(Hex.hexToChar((b & 0xf0) >> 4, true));
				buffer.append(Hex.hexToChar(b & 0xf, true));
			} else {
				buffer.append((char) b);
			}
		}
		return buffer.toString();
	}

	public static byte[] quotedPrintableToByteArray(final String string) {
		int stringLength = string.length();
		ByteArrayOutputStream out = new ByteArrayOutputStream(stringLength);
		int hz;
		for (int i = 0; i < stringLength; i++) {
			char c = string.charAt(i);
			if (c != '=') {
				out.write(c);
				continue;
			}
			// An '=' with fewer than two characters after it is dropped, and those characters are
			// copied as literals.
			if (i < stringLength - 2) {
				i++;
				char c1 = string.charAt(i);
				if (c1 == '\n' || c1 == ' ') {
					continue;
				}
				i++;
				char c2 = string.charAt(i);
				if (c2 == '\n' || c2 == ' ') {
					continue;
				}
				try {
					hz = Hex.charToHex(c1) * 16 + Hex.charToHex(c2);
				} catch (Exception ex) {
					throw new IllegalArgumentException("not quoted-printable string\n" + string, ex);
				}
				out.write(hz);
			}
		}

		return out.toByteArray();
	}
}
