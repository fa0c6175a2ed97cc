/*
 * A servlet filter that passes each request through configured URL rewriters, then either
 * processes the first result or lets the request continue. Rewriters are loaded from an XML file
 * under WEB-INF, whose loader is given a recheck interval. They are held in priority groups sorted
 * ascending, and within each group they are indexed by literal path prefix. doFilter first decides
 * whether a request is exempt, because of its extension or because it names an existing file. It
 * then walks the groups, trying the URI's prefix and each shorter one until a rewriter answers.
 * Reloading a file adds its new rewriters before removing those from that file's previous load.
 */
package net.galnenia.arachne.urlrewrite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.PageException;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UrlRewriteFilter implements Filter {
	static {
		//允许在http请求里修改受限的http头
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	/**
	 * Holds the rewriters of one priority, keyed by prefix. prefixLength is the longest prefix
	 * added so far and only ever grows, even after removals.
	 */
	private static class UrlRewriterGroup {
		Map<String, List<UrlRewriter>> rewriterMap = new ConcurrentHashMap<String, List<UrlRewriter>>();
		int priority;
		volatile int prefixLength = 0;

		UrlRewriterGroup(int priority) {
			this.priority = priority;
		}

		/**
		 * Called only from addRewriter0 under the filter lock, so the get-then-put cannot race
		 * another add. A null prefix is filed under the empty key, which every lookup falls back
		 * to.
		 */
		void addRewriter(UrlRewriter rewriter) {
			String prefix = rewriter.getPrefix();
			if (prefix == null) {
				prefix = "";
			}

			int n = prefix.length();
			if (n > prefixLength) {
				prefixLength = n;
			}

			List<UrlRewriter> rwList = rewriterMap.get(prefix);
			if (rwList == null) {
				rewriterMap.put(prefix, rwList = new CopyOnWriteArrayList<>());
			}

			rwList.add(rewriter);
		}
	}

	/**
	 * Holds extensions that skip rewriting, compared against the lower-cased URI extension, and is
	 * replaced as a whole on reload.
	 */
	private Set<String> no_transforms = new HashSet<String>();
	/**
	 * Lists the hosts the exemption checks apply to; when the set is empty, the checks apply to
	 * every host.
	 */
	private Set<String> no_transforms_domains = new HashSet<String>();
	
	/**
	 * Holds the prefixes of rewriters with priority 1 or less. A URI starting with one of them
	 * skips the exemption checks, so those rules also see existing files.
	 */
	private Set<String> prefixs = new CopyOnWriteArraySet<String>();

	/**
	 * Kept in ascending priority order. Copy-on-write lets doFilter iterate while a reload changes
	 * the list.
	 */
	private List<UrlRewriterGroup> rewriterGroups = new CopyOnWriteArrayList<UrlRewriterGroup>();
	
	/**
	 * Points to the most recently constructed filter, which the static addRewriter methods use;
	 * they do nothing before one exists.
	 */
	private static UrlRewriteFilter instance;
	public UrlRewriteFilter() {
		instance = this;
	}

	@Override
	public void init(FilterConfig filterconfig) throws ServletException {
		// css and js are exempt unless default-no-transform is exactly 'false'.
		if (!"false".equals(filterconfig.getInitParameter("default-no-transform"))) {
			no_transforms.add("css");
			no_transforms.add("js");
		}
		ServletContext app = filterconfig.getServletContext();
		String realPath = app.getRealPath("/WEB-INF");
		
		String configFile = filterconfig.getInitParameter("config");
		if (StringUtils.isEmpty(configFile)) {
			configFile = "rewrite.xml";
		}
		
		// The default recheck interval is 5 minutes, i.e. 300000 ms, and an unparsable checkTime
		// keeps it.
		long checkTime = 5 * 60 * 1000;
		String temp = filterconfig.getInitParameter("checkTime");
		if (!StringUtils.isEmpty(temp)) {
			try {
				checkTime = Long.parseLong(temp);
			} catch (NumberFormatException e) {
			}
		}

		try {
			new XmlLoader(realPath, configFile, checkTime) {
				// Each set starts as a copy of the filter's current set, so config entries add to
				// existing ones, and load swaps the copies in at the end.
				private Set<String> no_transforms;
				private Set<String> no_transforms_domains;
				// Tracks the rewriters added for each config file path, so a reload can remove
				// that file's previous set.
				private Map<String, List<UrlRewriter>> loaded = new HashMap<String, List<UrlRewriter>>();
				private List<UrlRewriter> current;
				@Override
				public boolean load() {
					// The whole load holds the filter lock, the same lock addRewriter0 and
					// removeRewriters0 take, so a load and a direct addition cannot interleave.
					synchronized (UrlRewriteFilter.this) {
						super.load();
						
						// Resetting the fields to null makes the next load copy again from the
						// filter's sets.
						if (no_transforms != null) {
							UrlRewriteFilter.this.no_transforms = no_transforms;
							no_transforms = null;
						}
						
						if (no_transforms_domains != null) {
							UrlRewriteFilter.this.no_transforms_domains = no_transforms_domains;
							no_transforms_domains = null;
						}
					}
					return true;
				}

				/**
				 * Rewriters of an earlier load of the same file are removed once the new ones are in
				 * place.
				 */
				@Override
				protected boolean loadDocument(Element rootElement, String filePath) {
					// current must be set before parsing, because each loaded rewriter is appended
					// to it. The finally block removes the old rules even when parsing throws,
					// leaving only the rules added before the failure.
					List<UrlRewriter> old = loaded.put(filePath, current = new ArrayList<UrlRewriter>());
					try {
						return super.loadDocument(rootElement, filePath);
					} finally {
						if (old != null) {
							UrlRewriteFilter.this.removeRewriters0(old);
						}
					}
				}

				/**
				 * 加载不允许转换的页面后缀
				 */
				public void loadNoTransform(Element element) throws Exception {
					if (no_transforms == null) {
						no_transforms = new HashSet<String>(UrlRewriteFilter.this.no_transforms);
					}

					no_transforms.add(XmlUtils.getElementValue(element));
				}

				public void loadNoTransformDomain(Element element) throws Exception {
					if (no_transforms_domains == null) {
						no_transforms_domains = new HashSet<String>(UrlRewriteFilter.this.no_transforms_domains);
					}

					no_transforms_domains.add(XmlUtils.getElementValue(element));
				}
				
				// Markers are resolved when a RegUrlRewriter is constructed, so a factory affects
				// only rules parsed after it.
				public void loadItemFactory(Element element) throws Exception {
					String name = removeAttribute(element, "name");
					UrlRewriteItemFactory factory = (UrlRewriteItemFactory) loadObject(element);
					RegUrlRewriter.addItemFactory(name, factory);
				}

				public void loadRewriter(Element element) throws Exception {
					UrlRewriter rewriter;
					String type = element.getAttribute("type");			

					// Priority defaults to 0 when the attribute is missing or cannot be parsed.
					int priority = 0;
					String priorityS = removeAttribute(element, "priority");
					if (!StringUtils.isEmpty(priorityS)) {
						try {
							priority = Integer.parseInt(priorityS);
						} catch (Throwable e) {}
					}

					if ("simple".equals(type)) {
						String from = XmlUtils.getElementValue(element, "from");
						String to = XmlUtils.getElementValue(element, "to");

						RewriteType rewriteType = DataConvert.convertEnum(RewriteType.class, XmlUtils.getElementValue(element, "rewriteType"));
						rewriter = new SimpleUrlRewriter(from, to, rewriteType);
					} else if ("rule".equals(type)) {
						Element e = XmlUtils.getChildElement(element, "from");
						String from = XmlUtils.getElementValue(e);
						if ("simple".equals(e.getAttribute("type"))) {
							from = RegUrlRewriter.changeSimpleEx(from);
						}

						NodeList tos = XmlUtils.getChildElements(element, "to");
						int len = tos.getLength();

						List<String> to = new ArrayList<String>(len);
						for (int i = 0;i < len;i++) {
							to.add(XmlUtils.getElementValue((Element) tos.item(i)));
						}

						boolean domain = "true".equals(XmlUtils.getElementValue(element, "domain"));
						RewriteType rewriteType = DataConvert.convertEnum(RewriteType.class, XmlUtils.getElementValue(element, "rewriteType"));
						String method = XmlUtils.getElementValue(element, "method");

						RegUrlRewriter reg;
						try {
							rewriter = reg = new RegUrlRewriter(from, to, domain, rewriteType, method);
						} catch (Exception e1) {
							throw new PageException("load rewriter failed,from=" + from + ",to=" + to, e1);
						}
						
						
						NodeList accepts = XmlUtils.getChildElements(element, "accept");
						len = accepts.getLength();
						for (int i = 0;i < len;i++) {
							reg.addAccept(XmlUtils.getElementValue((Element) accepts.item(i)));
						}

						accepts = XmlUtils.getChildElements(element, "noAccept");
						len = accepts.getLength();
						for (int i = 0;i < len;i++) {
							reg.addNoAccept(XmlUtils.getElementValue((Element) accepts.item(i)));
						}
					} else {
						// Any other type is built from the element as an object and must implement
						// UrlRewriter.
						rewriter = (UrlRewriter) loadObject(element);
					}

					if (rewriter != null) {
						UrlRewriteFilter.this.addRewriter0(rewriter, priority);
						// Only rewriters recorded here are removed when the same file reloads.
						current.add(rewriter);
					}
				}
			}.load();
		} catch (Throwable e) {
			// Failures are printed and not rethrown, so init completes with whatever rules were
			// added before the error.
			e.printStackTrace();
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		UrlRewriterResult result = null;
		
		if (!rewriterGroups.isEmpty()) {
			String uri = WebUtils.getRequestURI(httpRequest);
			boolean no_transform = false;
			
			String serverName = httpRequest.getServerName();
			// Exemption checks run only for listed hosts, or for all hosts when the list is empty.
			// For any other host, every URI goes to the rewriters.
			if (no_transforms_domains == null || no_transforms_domains.isEmpty()
					|| no_transforms_domains.contains(serverName)) {
				boolean noFilter = false;

				for (String prefix : prefixs) {
					if (uri.startsWith(prefix)) {
						noFilter = true;
						break;
					}
				}

				if (!noFilter) {
					// /index.jsp skips the extension check, though the existing-file check below
					// still applies.
					if (uri == null || "/index.jsp".equalsIgnoreCase(uri)) {
						no_transform = false;
					} else {
						Set<String> no_trans = no_transforms;
						if (no_trans != null) {
							// The extension is the lower-cased text after the last dot, so
							// /s/app.JS gives js.
							int pos = uri.lastIndexOf(".");
							if (pos > 0) {
								no_transform = no_trans.contains(uri.substring(pos + 1).toLowerCase());
							}
						}				
					}

					if (!no_transform) {
						//存在的静态文件不做转换
						String real = SystemConfig.getInstance().getRealPath(uri);
						File file = new File(real);
						if (file.exists() && file.isFile()) {
							no_transform = true;
						}
					}
				}
			}

			if (!no_transform) {
				// Groups run in ascending priority, and the first non-null result ends the search.
				for (UrlRewriterGroup rewriterGroup : rewriterGroups) {
					int prefixLength = rewriterGroup.prefixLength;
					String key;
					// The start key is the whole URI when it is no longer than the group's longest
					// prefix. Otherwise the URI is cut at the last '/' at or before that length.
					// For example, with longest prefix /help (5) and URI /help/faq/x, the key is
					// /help.
					if (uri.length() <= prefixLength) {
						key = uri;
					} else {
						int pos = uri.lastIndexOf('/', prefixLength);
						if (pos > 0) {
							key = uri.substring(0, pos);
						} else {
							key = "";
						}
					}
					
					// Each round tries the rewriters under key in insertion order and then drops
					// the last segment. After /help fails, the empty key is tried last.
					while (true) {
						List<UrlRewriter> rwList = rewriterGroup.rewriterMap.get(key);
						if (rwList != null) {
							for (UrlRewriter rw : rwList) {
								result = rw.rewrite(httpRequest, httpResponse);
								if (result != null) {
									break;
								}
							}
						}

						if (result != null || key.isEmpty()) {
							break;
						}

						int pos = key.lastIndexOf('/');
						if (pos > 0) {
							//有可能存在/help/*这样的规则...
							key = key.substring(0, pos);
						} else {
							key = "";
						}
					}

					if (result != null) {
						break;
					}
				}
			}
		}

		// Without a result, a request whose URI differs from WebUtils.getOriginalRequestURI is
		// forwarded to its own URI, and otherwise the chain continues.
		if (result != null) {
			result.process(httpRequest, httpResponse);
		} else {
			String requestURI = httpRequest.getRequestURI();
			String originalUrl = WebUtils.getOriginalRequestURI(httpRequest);
			String forwardUri = null;
			if (!requestURI.equals(originalUrl)) {
				forwardUri = requestURI;
			}
			
			if (forwardUri != null) {
				request.getRequestDispatcher(forwardUri).forward(request, response);
			} else {
				filterChain.doFilter(request, response);
			}
		}
	}

	/**
	 * Reuses the group with equal priority, or inserts a new group before the first group with a
	 * higher priority; adding 2 to [0, 5] gives [0, 2, 5]. Only rewriters of priority 1 or less
	 * register their prefix in prefixs.
	 */
	private synchronized void addRewriter0(UrlRewriter rewriterAgent, int priority) {
		UrlRewriterGroup rewirterGroup = null;
		int i = 0;
		for (int n = rewriterGroups.size();i < n;i++) {
			UrlRewriterGroup group = rewriterGroups.get(i);
			if (group.priority == priority) {
				rewirterGroup = group;
				break;
			} else if (group.priority > priority) {
				break;
			}
		}
		
		if (rewirterGroup == null) {
			rewirterGroup = new UrlRewriterGroup(priority);
			rewriterGroups.add(i, rewirterGroup);
		}
		
		rewirterGroup.addRewriter(rewriterAgent);
		
		if (priority <= 1) {
			String prefix = rewriterAgent.getPrefix();
			if (!StringUtils.isEmpty(prefix)) {
				prefixs.add(prefix);
			}
		}
	}

	/**
	 * Removes the given rewriters and drops skip prefixes no remaining rewriter uses.
	 */
	private synchronized void removeRewriters0(List<UrlRewriter> rewriters) {
		// An identity set removes only those exact instances, whatever equals a rewriter class
		// defines. Empty lists and groups stay in place, and prefixLength is not lowered.
		Set<UrlRewriter> removed = Collections.newSetFromMap(new IdentityHashMap<UrlRewriter, Boolean>());
		removed.addAll(rewriters);
		Set<String> kept = new HashSet<String>();
		for (UrlRewriterGroup group : rewriterGroups) {
			for (List<UrlRewriter> rwList : group.rewriterMap.values()) {
				rwList.removeAll(removed);
				if (group.priority <= 1) {
					for (UrlRewriter rw : rwList) {
						String prefix = rw.getPrefix();
						if (!StringUtils.isEmpty(prefix)) {
							kept.add(prefix);
						}
					}
				}
			}
		}
		prefixs.retainAll(kept);
	}

	/**
	 * Uses priority 0, so a non-empty prefix also enters prefixs.
	 */
	public static void addRewriter(UrlRewriter rewriterAgent) {
		if (instance != null) {
			instance.addRewriter0(rewriterAgent, 0);
		}
	}

	public static void addRewriter(UrlRewriter rewriterAgent, int priority) {
		if (instance != null) {
			instance.addRewriter0(rewriterAgent, priority);
		}
	}

	@Override
	public void destroy() {
		// Only the extension set is cleared, and the rewriters stay registered.
		no_transforms.clear();
	}
}
