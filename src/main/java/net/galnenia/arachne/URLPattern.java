/*
 * Parses a URL template such as "/{@class}/{id}.json?page={p}" into path items, an optional
 * extension item and query parameters. matches then builds a regular expression from them to test
 * concrete URLs. Braces mark a one-segment variable and brackets a variable that may span
 * segments. The names @class and @method stand for the page class URL and for a name pattern.
 * matches drops the query string and any scheme and host before matching the whole path.
 */
package net.galnenia.arachne;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import net.galnenia.commons.util.StringUtils;

public class URLPattern {

	public static class Item {
		private String content;
		/**
		 * 0 for literal text, 1 for a {brace} variable, 2 for a [bracket] variable.
		 */
		private int type;
		
		private Item(String text) {
			// "{id}" gives content "id" and type 1, "[rest]" gives "rest" and type 2, and "abc"
			// stays a literal.
			if (text.startsWith("{") && text.endsWith("}")) {
				content = text.substring(1, text.length() - 1);
				type = 1;
			}
			else if (text.startsWith("[") && text.endsWith("]")) {
				content = text.substring(1, text.length() - 1);
				type = 2;
			}
			else {
				content = text;
			}
		}
		
		public String getContent() {
			return content;
		}
		
		public int getType() {
			return type;
		}
		
		public boolean isVariable() {
			return type > 0;
		}
	}
	
	/**
	 * Maps a query parameter name to a template variable: "page={p}" gives name "page" and
	 * variable "p".
	 */
	public static class Parameter {
		private String name;
		private String variable;
		
		private Parameter(String name, String variable) {
			this.name = name;
			this.variable = variable;
		}
		
		public String getName() {
			return name;
		}
		
		public String getVariable() {
			return variable;
		}
	}
	
	private List<Item> paths;
	private List<Parameter> parameters;
	/**
	 * Null when the last segment has no dot outside braces or brackets.
	 */
	private Item postfix;
	
	public URLPattern(String pattern) {
		parse(pattern);
	}
	
	private void parse(String pattern) {
		String qs = null;
		
		int pos = pattern.indexOf('?');
		// A '?' at index 0 is not treated as a query separator.
		if (pos > 0) {
			qs = pattern.substring(pos + 1);
			pattern = pattern.substring(0, pos);
		}
		
		// These flags skip text inside {} and [], so a dot inside a variable is never taken as the
		// extension separator.
		boolean escape1 = false;
		boolean escape2 = false;
		
		int dpos = -1;
		
		for (int i = 0; i < pattern.length(); ++i) {
			char c = pattern.charAt(i);
			
			if (escape1) {
				if (c == '}') {
					escape1 = false;
				}
				continue;
			}
			
			if (escape2) {
				if (c == ']') {
					escape2 = false;
				}
				continue;
			}
			
			// dpos ends as the last dot after the last slash. For "/a.b/{x}.{@method}" the slash
			// resets the dot in "a.b", so postfix is "{@method}" and the path becomes "/a.b/{x}".
			if (c == '.') {
				dpos = i;
			}
			else if (c == '{') {
				escape1 = true;
			}
			else if (c == '[') {
				escape2 = true;
			}
			else if (c == '/') {
				dpos = -1;
			}
		}
		
		// A dot at index 0 never splits off an extension.
		if (dpos > 0) {
			postfix = new Item(pattern.substring(dpos + 1));
			pattern = pattern.substring(0, dpos);
		}
		
		// A leading slash yields an empty first item ("/a/{b}" gives "", "a", "{b}"), and matches
		// rebuilds that leading slash when it joins items with "/".
		String[] ss = pattern.split("/");
		paths = new ArrayList<URLPattern.Item>(ss.length);
		for (String s : ss) {
			paths.add(new Item(s));
		}
		
		if (qs != null) {
			ss = qs.split("&");
			parameters = new ArrayList<URLPattern.Parameter>(ss.length);
			
			for (String s : ss) {
				pos = s.indexOf('=');
				
				// Only name={var} entries are kept: for "a=1&b={x}" only b to x is recorded.
				if (pos > 0) {
					String name = s.substring(0, pos);
					String var = s.substring(pos + 1);
					
					if (var.startsWith("{") && var.endsWith("}")) {
						var = var.substring(1, var.length() - 1);
						parameters.add(new Parameter(name, var));
					}
				}
			}
		}
		else {
			// Shared immutable empty list, so callers must not add to it.
			parameters = Collections.emptyList();
		}
	}

	public List<Item> getPaths() {
		return paths;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public Item getPostfix() {
		return postfix;
	}
	
	public boolean matches(String url, PageClass pclass, PageMethod pm) {
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		
		int pos = url.indexOf('?');
		// Any query string is ignored for matching.
		if (pos > 0) {
			url = url.substring(0, pos);
		}
		
		pos = url.indexOf("://");
		if (pos > 0) {
			pos = url.indexOf('/', pos + 3);
			if (pos > 0) {
				url = url.substring(pos);
			}
			else {
				return false;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		
		int size = paths.size();
		
		for (int i = 0; i < size; ++i) {
			Item item = paths.get(i);
			
			if (i > 0) {
				sb.append("/");
			}
			
			if (item.isVariable()) {
				String content = item.getContent();
				
				// The page class URL is inserted without its first character, as regex text.
				if (content.equals("@class")) {
					String path = pclass.getUrl().substring(1);
					sb.append(path);
				}
				else if (content.equals("@method")) {
					sb.append("[^/\\.]+");
				}
				else {
					if (item.getType() == 1) {
						// A brace variable in the last segment excludes dots so the extension is
						// left for the postfix; earlier segments allow dots.
						if (i == size - 1) {
							sb.append("[^/\\.]+");
						}
						else {
							sb.append("[^/]+");
						}
					}
					else if (item.getType() == 2) {
						// A bracket variable may cross slashes and match several segments.
						sb.append(".+");
					}
				}
			}
			else {
				// Literal text is appended as regex text.
				sb.append(item.getContent());
			}
		}
		
		if (postfix != null) {
			String content = postfix.getContent();
			
			// Any variable extension matches a dot followed by characters other than slash.
			if (postfix.isVariable()) {
				if (content.equals("@class")) {
					sb.append("\\.").append(pclass.getUrl().substring(1));
				}
				else if (content.equals("@method")) {
					sb.append("\\.[^/]+");
				}
				else {
					sb.append("\\.[^/]+");
				}
			}
			else {
				sb.append("\\.").append(content);
			}
		}
		
		// The whole path must match. For "/{@class}/{id}.json" and class URL "/user" the regex is
		// "/user/[^/\.]+\.json", which accepts "/user/42.json" but not "/user/a/42.json".
		return Pattern.matches(sb.toString(), url);
	}
	
}
