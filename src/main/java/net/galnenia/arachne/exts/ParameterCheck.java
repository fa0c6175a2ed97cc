/*
 * Screens an HTTP request for markup or script injection. check() first rejects unlisted methods.
 * It then runs the URI, every parameter name and value, and every header name and value through
 * checkParameter1, which logs each rejected string. checkParameter lower-cases the input and looks
 * for forbidden substrings. It then decodes the input once and checks the decoded form again. URLs
 * registered with addNoCheckURL relax only the rich-text checks, and only for parameter values.
 */
package net.galnenia.arachne.exts;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.WebUtils;

public final class ParameterCheck {

	/**
	 * Substrings that are rejected in every case.
	 */
	private static final Set<String> checkWords;
	// only checked when rich text is not supported
	private static final Set<String> checkWords1;
	/**
	 * check() upper-cases the request method before the lookup, so a name added here in lower case
	 * never matches.
	 */
	private static final Set<String> methods;
	/**
	 * URIs that are matched exactly.
	 */
	private static final Set<String> noCheckURLS;
	// prefixes of URLs whose parameter values may contain rich text
	private static final Set<String> noCheckURLS1;

	static {
		checkWords = new HashSet<String>();
		checkWords1 = new HashSet<String>();
		methods = new HashSet<String>();
		noCheckURLS = new HashSet<String>();
		noCheckURLS1 = new HashSet<String>();

		checkWords.add("<script");
		checkWords.add("</script");
		checkWords.add("<iframe");
		checkWords.add("</iframe");
		checkWords.add("<isindex");
		checkWords.add("<input");
		checkWords.add("<select");
		checkWords.add("</select");
		checkWords.add("<textarea");
		checkWords.add("</textarea");
		checkWords.add("<form");
		checkWords.add("</form");

		checkWords1.add("<img");
		checkWords1.add("<image");
		checkWords1.add("<a");
		checkWords1.add("</a");
		checkWords1.add("<video");
		checkWords1.add("</video");
		checkWords1.add("&#");
		checkWords1.add("&quot;");
		checkWords1.add("&apos;");

		methods.add("GET");
		methods.add("POST");
		methods.add("PUT");
		methods.add("DELETE");
	}

	private ParameterCheck() {

	}

	public static void addMethod(String method) {
		methods.add(method);
	}

	public static void addNoCheckURL(String url) {
		if (url.endsWith("*")) {
			synchronized (noCheckURLS1) {
				noCheckURLS1.add(url.substring(0, url.length() - 1));
			}
		} else {
			synchronized (noCheckURLS) {
				noCheckURLS.add(url);
			}
		}
	}

	public static boolean check(HttpServletRequest request) {

		String method = request.getMethod().toUpperCase();
		if (!methods.contains(method)) {
			return false;
		}

		String uri = request.getRequestURI();

		boolean noCheck = false;

		// The exact set is consulted first; the prefix scan stops at the first match.
		if (noCheckURLS.contains(uri)) {
			noCheck = true;
		} else {
			for (String url : noCheckURLS1) {
				if (uri.startsWith(url)) {
					noCheck = true;
					break;
				}
			}
		}

		// The URI, parameter names and headers are always checked with rich text disallowed;
		// noCheck reaches only parameter values.
		if (!checkParameter1(uri, false)) {
			return false;
		}

		Map<String, String[]> map = request.getParameterMap();

		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			if (!checkParameter1(entry.getKey(), false)) {
				return false;
			}

			String[] values = entry.getValue();

			if (values != null) {
				for (String str : values) {
					if (!checkParameter1(str, noCheck)) {
						return false;
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		Enumeration<String> enu = request.getHeaderNames();

		while (enu.hasMoreElements()) {
			String name = enu.nextElement();

			if (!checkParameter1(name, false)) {
				return false;
			}

			@SuppressWarnings("unchecked")
			Enumeration<String> values = request.getHeaders(name);

			if (values != null) {
				while (values.hasMoreElements()) {
					if (!checkParameter1(values.nextElement(), false)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	public static boolean checkParameter1(String str, boolean richTextSupported) {

		// Always decodes, so an encoded form such as a percent-escaped tag is also screened.
		boolean flag = checkParameter(str, true, richTextSupported);

		if (!flag) {
			SystemConfig.info("bad paramter:" + str);
		}

		return flag;
	}

	/**
	 * Returns true when str passes; a null string passes.
	 */
	public static boolean checkParameter(String str, boolean urlDecode, boolean richTextSupported) {
		if (str == null) {
			return true;
		}

		// Rejects any string that contains a NUL character.
		if (str.indexOf(0) >= 0) {
			return false;
		}

		str = str.toLowerCase();

		if (str.contains("web-inf")) {
			return false;
		}

		// Both substrings must be present, but they need not be next to each other.
		if (!richTextSupported && str.contains("data:") && str.contains("base64")) {
			return false;
		}

		// an event handler attribute such as " onclick=" after a tag start
		int index = str.indexOf('<');
		if (index >= 0) {
			// The search starts after the '<'. For "<b onclick=x>", '<' is at 0, " on" is at 2 and
			// "=" is found at 10, so the string is rejected. The "=" may sit anywhere later, so
			// "<b> on sale x=1" is rejected too.
			index = str.indexOf(" on", index + 1);
			if (index > 0) {
				if (str.indexOf("=", index + 2) > 0) {
					return false;
				}
			}
		}

		for (String word : checkWords) {
			if (str.contains(word)) {
				return false;
			}
		}

		if (!richTextSupported) {
			for (String word : checkWords1) {
				if (str.contains(word)) {
					return false;
				}
			}
		}

		// Removing whitespace means "java script:" becomes "javascript:" and is caught.
		String compactStr = str.replaceAll("\\s", "");

		if (compactStr.contains("javascript:")) {
			return false;
		}

		if (compactStr.contains("expression(")) {
			return false;
		}

		if (!richTextSupported && compactStr.contains("<style")) {
			return false;
		}

		if (urlDecode) {
			String newStr;

			try {
				newStr = WebUtils.decode(str);
			} catch (Throwable e) {
				// If decoding throws, the string is accepted because its raw form has already
				// passed.
				return true;
			}

			if (!newStr.equals(str)) {
				// Recursing with urlDecode false limits decoding to one level; an unchanged result
				// ends the check.
				return checkParameter(newStr, false, richTextSupported);
			}
		}

		return true;
	}
}
