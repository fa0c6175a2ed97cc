/*
 * Rewrites a request URL by matching it against a regular expression and building a target from
 * one or more templates. Each template is parsed once, in the constructor, into a list of literal
 * strings and UrlRewriteItem objects. Those items come from named factories kept in a static
 * registry, and a $name(arg) marker picks the factory. On each request, rewrite checks the method
 * and Accept filters, then matches the path, optionally prefixed with the host. It evaluates the
 * items of the next template in round-robin order, appends any request parameters no item
 * consumed, and wraps the text in a result chosen by RewriteType. initPrefix derives a literal
 * path prefix from the pattern, which lets callers index rewriters by path.
 */
package net.galnenia.arachne.urlrewrite;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.WebUtils;

public class RegUrlRewriter implements UrlRewriter {

	/**
	 * Finds template markers such as $p(id) or $u(1,2). The argument runs up to the first closing
	 * parenthesis, so it cannot contain one itself.
	 */
	private static final Pattern PATTERN = Pattern.compile("\\$[^(\\(\\$)]+\\([^\\)]*\\)");
	/**
	 * Maps a marker name to its factory and is shared by every instance. Reads and writes lock on
	 * the map itself, because the filter's config loader can register factories while templates
	 * are being parsed.
	 */
	private static final Map<String, UrlRewriteItemFactory> itemFactorys = new HashMap<String, UrlRewriteItemFactory>();

	/**
	 * Returns input unchanged when charset is null or unsupported. For ISO-8859-1 the text first
	 * goes through WebUtils.encode, and only if that changes it is the result wrapped as =?...?=
	 * and URL-encoded. Any other charset uses plain URLEncoder form encoding, so a space becomes
	 * '+'.
	 */
	public static String encode(String input, String charset) {		
		try {
			if (charset == null) {
				return input;
			} else {
				if ("ISO-8859-1".equals(charset)) {
					String str = WebUtils.encode(input);

					if (!str.equals(input)) {
						str = URLEncoder.encode("=?" + str + "?=", charset);
					}

					return str;
				}
				return URLEncoder.encode(input, charset);
			}
		} catch (UnsupportedEncodingException unsupportedencodingexception) {
			return input;
		}
	}

	/**
	 * A later registration under the same name replaces the earlier one, so the built-in names u,
	 * p, e, q, d and a can be overridden.
	 */
	public static synchronized void addItemFactory(String name, UrlRewriteItemFactory itemFactory) {
		synchronized (itemFactorys) {
			itemFactorys.put(name, itemFactory);
		}
	}

	static {
		// u(start[,end]) yields segments of the request path after its extension is removed. An
		// unparsable start becomes 0, and an unparsable or missing end selects the single-segment
		// form. Segment 0 is the empty text before the leading '/', so /a/b/c.html splits into '',
		// a, b and c.
		addItemFactory("u", s -> {
			int n0 = 0;
			int n1 = Integer.MAX_VALUE;
			int pos = s.indexOf(',');
			if (pos > 0) {
				try {
					n0 = Integer.parseInt(s.substring(0, pos));
				} catch (NumberFormatException e) {
				}

				try {
					n1 = Integer.parseInt(s.substring(pos + 1));
				} catch (NumberFormatException e) {
				}
			} else {
				try {
					n0 = Integer.parseInt(s);
				} catch (NumberFormatException e) {
				}
			}

			int start = n0;
			int end = n1;

			return new UrlRewriteItem() {
				public String toString(HttpServletRequest request, Set<String> loadParameters, String requestUri, String encoding) {
					// The extension is dropped only when the last dot comes after the last slash,
					// so /v1.2/page keeps its dot.
					int p0 = requestUri.lastIndexOf('/');
					int pos = requestUri.lastIndexOf('.');
					if (pos > p0) {
						requestUri = requestUri.substring(0, pos);
					}

					if (s.isEmpty()) {
						return requestUri;
					}

					String ss[] = requestUri.split("/");

					// A negative index counts from the end: with 4 segments, u(-1) gives index 3,
					// which is c.
					int sta = start;
					if (sta < 0) {
						sta += ss.length;
					}

					if (sta >= ss.length) {
						return "";
					}

					// In the single-segment form, u(1) on /a/b/c.html gives a, and an index still
					// negative after adjustment, such as u(-9), gives empty text.
					if (end == Integer.MAX_VALUE) {
						return sta < 0 ? "" : encode(ss[sta], encoding);
					}

					int ed = end;
					if (ed < 0) {
						ed += ss.length;
					}

					// The range form clamps to the existing segments and joins them with a leading
					// '/'. For example, u(1,2) gives /a/b and u(2,-1) gives /b/c.
					if (sta > ed || ed < 0) {
						return "";
					}

					if (sta < 0) {
						sta = 0;
					}

					if (ed >= ss.length) {
						ed = ss.length - 1;
					}

					// A range that collapses to one segment returns it without a slash: u(3,9)
					// clamps to 3 and gives c.
					if (sta == ed) {
						return encode(ss[sta], encoding);
					}

					StringBuilder buf = new StringBuilder();
					for (int i = sta; i <= ed; i++) {
						buf.append("/").append(encode(ss[i], encoding));
					}
					return buf.toString();
				};

				// Renders the parsed numbers rather than the original text, so u(x) prints as
				// u(0).
				public String toString() {
					if (s.isEmpty()) {
						return "u()";
					}

					if (end == Integer.MAX_VALUE) {
						return "u(" + start + ")";
					}

					return "u(" + start + "," + end + ")";
				}
			};
		});

		// p(name) inserts one parameter value, or empty text when the parameter is absent. The
		// name goes into loadParameters only when the value exists, and that keeps rewrite from
		// appending the parameter a second time.
		addItemFactory("p", s -> {
			return new UrlRewriteItem() {
				@Override
				public String toString(HttpServletRequest request, Set<String> loadParameters, String requestUri, String encoding) {
					String param = request.getParameter(s);

					if (param == null) {
						return "";
					}

					if (encoding != null) {
						param = encode(param, encoding);
					}

					if (loadParameters != null) {
						loadParameters.add(s);
					}

					return param;
				}

				@Override
				public String toString() {
					return "p(" + s + ")";
				}
			};
		});

		// e() yields the extension without its dot, e.g. html for /x/y.html, or empty text when
		// the last dot is not in the last segment. The result is never encoded.
		addItemFactory("e", s -> {
			return new UrlRewriteItem() {
				@Override
				public String toString(HttpServletRequest request, Set<String> loadParameters, String requestUri, String encoding) {
					int p0 = requestUri.lastIndexOf('/');
					int pos = requestUri.lastIndexOf('.');

					return pos > p0 ? requestUri.substring(pos + 1) : "";
				}

				@Override
				public String toString() {
					return "e()";
				}
			};
		});

		// q() copies the raw query string and marks every parameter in getParameterMap as
		// consumed, which includes form-body parameters. As a result, rewrite appends none of
		// them.
		addItemFactory("q", s -> {
			return new UrlRewriteItem() {

				@Override
				public String toString(HttpServletRequest request, Set<String> loadParameters, String requestUri,
						String encoding) {
					String query = request.getQueryString();

					if (query == null) {
						return "";
					}

					if (loadParameters != null) {
						loadParameters.addAll(request.getParameterMap().keySet());
					}

					return query;
				}

				@Override
				public String toString() {
					return "q()";
				}

			};
		});

		// d(n) yields the nth dot-separated label of the server name, counting from 1 at the left:
		// d(2) on a.b.c gives b. An n of 0 or less, or an unparsable n, gives the whole name, and
		// an n past the last label gives empty text.
		addItemFactory("d", s -> {
			int n = 0;
			try {
				n = Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
			int index = n;

			return new UrlRewriteItem() {
				@Override
				public String toString(HttpServletRequest request, Set<String> loadParameters, String requestUri, String encoding) {
					String dns = request.getServerName();
					if (index <= 0) {
						return dns;
					}

					String ss[] = dns.split("\\.");
					if (ss.length >= index) {
						return ss[index - 1];
					}

					return "";
				}

				@Override
				public String toString() {
					return "d(" + index + ")";
				}
			};
		});

		// a() returns the container's request URI plus '?' and the query, not the trimmed path
		// passed in. It holds no per-marker state, so one instance serves every a marker.
		UrlRewriteItem urlInfoItem = new UrlRewriteItem() {
			@Override
			public String toString(HttpServletRequest request, Set<String> loadParameters, String requestUri, String encoding) {
				String uri = request.getRequestURI();
				String query = request.getQueryString();

				if (!StringUtils.isEmpty(query)) {
					uri += "?" + query;
				}

				return uri;
			}

			@Override
			public String toString() {
				return "a()";
			}
		};

		addItemFactory("a", s -> {
			return urlInfoItem;
		});
	}

	/**
	 * Must match the whole path, or host plus path when domain is set.
	 */
	private Pattern from;
	/**
	 * Empty when the pattern does not start with '/', and null when its first segment is rejected
	 * by initPrefix.
	 */
	private String prefix;
	/**
	 * Holds one parsed template per target, each mixing literal strings and items in output order.
	 */
	private List<Object> tos[];

	/**
	 * The round-robin cursor, guarded by the instance lock in getTo.
	 */
	private int nextIndex = 0;

	private boolean domain;
	private RewriteType type;
	private Collection<String> accepts;
	private Collection<String> noAccepts;
	/**
	 * The required method in upper case, or null to allow any method.
	 */
	private String method;

	public RegUrlRewriter(String from, String to) {
		this(from, Collections.singletonList(to), false, RewriteType.REWRITE, null);
	}

	public RegUrlRewriter(String from, String to, boolean domain, RewriteType type, String method) {
		this(from, Collections.singletonList(to), domain, type, method);
	}

	/**
	 * A null type means REWRITE. REDIRECT rules match only GET, whatever method is passed, and for
	 * other types an empty method counts as none.
	 */
	public RegUrlRewriter(String from, final List<String> to, boolean domain, RewriteType type, String method) {
		if (type == null) {
			type = RewriteType.REWRITE;
		}
		this.domain = domain;
		this.type = type;

		if (type == RewriteType.REDIRECT) {
			this.method = "GET";
		} else {
			if (method != null && method.isEmpty()) {
				method = null;
			}
			if (method != null) {
				this.method = method.toUpperCase();
			}
		}

		// An invalid regex throws here, and the filter's loader turns that into a PageException.
		this.from = Pattern.compile(from);
		initPrefix(from);

		tos = new List[to.size()];

		int i = 0;
		for (String tp : to) {
			final List<Object> toList = new ArrayList<Object>();
			tos[i++] = toList;

			try {
				// Markers with an unknown name, or whose factory returns null, do not advance pos,
				// so their text stays in the next literal chunk. For example, /show.jsp?id=$p(id)
				// becomes the literal '/show.jsp?id=' followed by the p(id) item.
				StringUtils.match(tp, PATTERN, new StringUtils.StringMatcher<Object>() {
					private int pos;

					@Override
					public void onMatch(String str, String match, int start) {
						int beginPos = match.indexOf("(");

						String name = match.substring(1, beginPos).trim();

						UrlRewriteItemFactory itemFactory;
						synchronized (itemFactorys) {
							itemFactory = itemFactorys.get(name);
						}

						UrlRewriteItem item = null;
						if (itemFactory != null) {
							// The argument is the trimmed text between the parentheses, so $u( 1,2
							// ) passes 1,2.
							String value = match.substring(beginPos + 1, match.length() - 1).trim();
							item = itemFactory.create(value);
						}

						if (item != null) {
							if (start > pos) {
								toList.add(str.substring(pos, start));
							}

							toList.add(item);
							pos = start + match.length();
						}
					}

					@Override
					public Object getResult(String str) {
						// Keeps the text after the last used marker, or the whole template when no
						// marker was used.
						if (pos < str.length()) {
							toList.add(str.substring(pos));
						}
						return null;
					}
				});
			} catch (Exception e) {
				ExceptionUtils.wrapException(e);
			}
		}
	}

	/**
	 * When domain is set, the host part before the first '/' is dropped first. Each path segment
	 * then goes through StringUtils.unescapePattern, and the loop stops at the first segment for
	 * which that returns null. Prefix then keeps only the segments accepted before it, and stays
	 * null if the first segment is the one rejected.
	 */
	private void initPrefix(String from) {
		if (domain) {
			int pos = from.indexOf('/');

			if (pos  > 0) {
				from = from.substring(pos);
			}
		}

		if (from.startsWith("/")) {
			from = from.substring(1);
			int pos;
			StringBuilder sb = new StringBuilder();
			do {
				pos = from.indexOf('/');
				String t;
				if (pos >= 0) {
					t = from.substring(0, pos);
				} else {
					t = from;
				}

				t = StringUtils.unescapePattern(t);

				if (t == null) {
					return;
				}
				sb.append('/');
				sb.append(t);
				from = from.substring(pos + 1);
				prefix = sb.toString();
			} while (pos >= 0);
 		} else {
			prefix = "";
		}
	}

	public void addAccept(String accept) {
		if (accepts == null) {
			accepts = new ArrayList<String>();
		}
		accepts.add(accept);
	}

	public void addNoAccept(String noAccept) {
		if (noAccepts == null) {
			noAccepts = new ArrayList<String>();
		}
		noAccepts.add(noAccept);
	}

	/**
	 * A single template needs no locking. With several, each call takes the next one under the
	 * lock, so three targets go 0, 1, 2, 0.
	 */
	public List<Object> getTo() {
		if (tos.length == 1) {
			return tos[0];
		} else {
			synchronized (this) {
				int idx = nextIndex;
				nextIndex = (nextIndex + 1) % tos.length;
				return tos[idx];
			}
		}
	}

	/**
	 * Returns null when the rule does not apply, which lets the filter try the next rewriter.
	 */
	@Override
	public UrlRewriterResult rewrite(HttpServletRequest request, HttpServletResponse response) {
		// The encoding is set before any item reads parameters, so parameters decode as UTF-8; the
		// servlet API ignores the setting once parameters have been read.
		if (request.getCharacterEncoding() == null) {
			try {
				request.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
				ExceptionUtils.wrapException(e);
			}
		}

		if (method != null && !method.equals(request.getMethod())) {
			return null;
		}

		// Configured values are compared as prefixes of the lower-cased header, so they must be
		// lower case; for example, text/html matches 'text/html,application/xhtml+xml'. A missing
		// header fails when accepts is set, while noAccepts can only reject a header that is
		// present.
		if (accepts != null || noAccepts != null) {
			String accept = request.getHeader("Accept");

			if (accept != null) {
				accept = accept.toLowerCase();
			}

			if (accepts != null) {
				if (accept == null) {
					return null;
				}

				boolean found = false;
				for (String acc : accepts) {
					if (accept.startsWith(acc)) {
						found = true;
						break;
					}
				}

				if (!found) {
					return null;
				}
			}

			if (noAccepts != null && accept != null) {
				for (String noAcc : noAccepts) {
					if (accept.startsWith(noAcc)) {
						return null;
					}
				}
			}	
		}

		String requestUrl = WebUtils.getRequestURI(request);

		// The trailing slash is removed so /help/ and /help match alike, and items also see this
		// trimmed path.
		if (requestUrl.endsWith("/")) {
			requestUrl = requestUrl.substring(0, requestUrl.length() - 1);
		}

		String url = requestUrl;
		if (domain) {
			url = request.getServerName() + url;
		}
		if (from.matcher(url).matches()) {
			Set<String> loadParameters = new HashSet<String>();

			// Items encode values only when the container's server info contains a specific
			// marker. Otherwise charSet stays null and values are inserted unchanged.
			String charSet = null;
			try {
				String serverInfo = request.getServletContext().getServerInfo();
				if (serverInfo != null && serverInfo.contains("Apusic")) {
					charSet = "ISO-8859-1";
				}
			} catch (Throwable e) {
				SystemConfig.error(e);
			}

			StringBuilder buf = new StringBuilder();
			for (Object obj : getTo()) {
				if (obj instanceof UrlRewriteItem) {
					UrlRewriteItem item = (UrlRewriteItem) obj;
					buf.append(item.toString(request, loadParameters, requestUrl, charSet));
				} else {
					buf.append(obj.toString());
				}
			}

			// Unconsumed parameters are appended raw, one pair per value, after '&' when a '?'
			// already appears past index 0, and after '?' otherwise. For example, target
			// /list?id=$p(id) with id=5&page=2 gives /list?id=5&page=2.
			if (loadParameters != null) {
				boolean hasParam = false;
				for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
					String name = entry.getKey();
					if (loadParameters.contains(name)) {
						continue;
					}

					String vs[] = entry.getValue();

					for (String value : vs) {
						if (hasParam) {
							buf.append("&");
						} else {
							if (buf.indexOf("?") > 0) {
								buf.append("&");
							} else {
								buf.append("?");
							}
							hasParam = true;
						}
						buf.append(name);
						buf.append("=");
						buf.append(value);
					}
				}
			}

			// Any type other than REWRITE and REDIRECT, which means PROXY, produces a proxy
			// result.
			if (type == RewriteType.REWRITE) {
				return new BaseRewriterResult(buf.toString());
			} else if (type == RewriteType.REDIRECT) {
				return new RedirectRewriterResult(buf.toString());
			} else {
				return new ProxyRewriterResult(buf.toString());
			}
		}

		return null;
	}

	public static String changeSimpleEx(String simple) {
		// * => .*
		return simple.replaceAll("\\*", "\\.\\*");
	}

	/**
	 * The filter files rewriters under this key and treats null as empty.
	 */
	@Override
	public String getPrefix() {
		return prefix;
	}
}
