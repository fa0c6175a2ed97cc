package net.galnenia.arachne.exts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.Chinese;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.ContentType;
import net.galnenia.commons.util.io.HttpProxyRewriter;
import net.galnenia.commons.util.io.WebUtils;

public class Gb5Filter implements Filter {

	/**
	 * Sentinel meaning no mapper has been loaded; doFilter replaces it once from SystemConfig. If
	 * that lookup throws, mapper stays EMPTY, and every lookup throws and is logged as no mapping.
	 */
	private static final Gb5DomainMap EMPTY = new Gb5DomainMap() {
		@Override
		public String getGbkDomain(String gb5Domain) {
			throw new UnsupportedOperationException("Method not implemented.");
		}
	};

	static {
		// Lets the proxying URLConnection send a Host header, which the JDK otherwise drops as
		// restricted.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	private Gb5DomainMap mapper = EMPTY;
	private String gbkDomain;
	private String gb5Domain;

	private final Set<String> no_transforms = new HashSet<String>();

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		Chinese.init();
		// The default list is added unless default-no-transform is exactly "false". notransforms
		// entries are added either way, untrimmed. Since they are compared with the lowercased
		// extension, they must be lowercase with no spaces.
		if (!"false".equals(filterConfig.getInitParameter("default-no-transform"))) {
			no_transforms.add("css");
			no_transforms.add("jpg");
			no_transforms.add("jpge");
			no_transforms.add("gif");
			no_transforms.add("bmp");
			no_transforms.add("png");
			no_transforms.add("zip");
			no_transforms.add("rar");
			no_transforms.add("jar");
			no_transforms.add("tar");
			no_transforms.add("gz");
			no_transforms.add("doc");
			no_transforms.add("xls");
			no_transforms.add("pdf");
			no_transforms.add("ppt");
			no_transforms.add("swf");
		}

		String s = filterConfig.getInitParameter("notransforms");
		if (s != null) {
			String[] ts = s.split(",");
			no_transforms.addAll(Arrays.asList(ts));
		}

		s = filterConfig.getInitParameter("gb5Domain");
		if (s != null && s.trim().length() > 0) {
			gb5Domain = s.trim();
		}

		s = filterConfig.getInitParameter("gbkDomain");
		if (s != null && s.trim().length() > 0) {
			gbkDomain = s.trim();
		}

		s = filterConfig.getInitParameter("mapper");
		if (s != null && s.trim().length() > 0) {
			try {
				// A failed load leaves mapper as EMPTY, so doFilter tries SystemConfig on a later
				// request.
				mapper = (Gb5DomainMap) BeanUtils.getClassForName(s).newInstance();
			} catch (Exception e) {
				ExceptionUtils.logException("load gb5 domain map failed", e);
			}
		}

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Requests over any scheme but http skip all conversion and go straight down the chain.
		if (request.getScheme().equalsIgnoreCase("http")) {

			HttpServletRequest req = (HttpServletRequest) request;
			String serverName = request.getServerName();

			String gbk = null;
			if (gb5Domain != null && serverName.equals(gb5Domain)) {// 指定域名
				gbk = gbkDomain;
			} else {
				// The lock guards the one-time replacement of EMPTY. If SystemConfig yields null,
				// mapper becomes null, is never looked up again, and no host is mapped.
				synchronized (Gb5Filter.this) {
					if (mapper == EMPTY) {// 如果map没有初始化
						try {
							mapper = SystemConfig.getInstance().get(Gb5DomainMap.class);
						} catch (Exception e) {
							ExceptionUtils.logException(e);
						}
					}
				}
				if (mapper != null) {
					String gb5 = null;
					try {
						gb5 = mapper.getGbkDomain(serverName);
					} catch (Exception e) {
						ExceptionUtils.logException("get gbk domain failed,serverName:" + serverName, e);
					}
					gbk = gb5;
				}
			}

			if (gbk != null) {
				String uri = req.getRequestURI();
				boolean transform = true;
				int index = uri.lastIndexOf(".");
				final String postfix;
				// The extension is lowercased, so /a/B.PNG matches "png". Paths without a dot
				// after the first character are always converted.
				if (index > 0) {
					postfix = uri.substring(index + 1).toLowerCase();
					transform = !no_transforms.contains(postfix);// 静态文件
				} else {
					postfix = null;
				}

				if (transform) {
					
					//直接转发
					String queryString = req.getQueryString();
					// The request goes to this server's own local port, so the same application
					// answers it under the substituted Host.
					String url = "http://127.0.0.1:" + request.getLocalPort() + uri;
					if (queryString != null) {
						url += "?" + queryString;
					}
					
					final String gbkDomain=gbk;
					
					try {
						new HttpProxyRewriter(url) {
							
							CacheData cacheData;
							boolean gzip;

							@Override
							protected void copyInputHeaders(HttpServletRequest request, URLConnection connection) throws IOException {
								super.copyInputHeaders(request, connection);
								// Set after the copied headers so it replaces the client's Host.
								connection.setRequestProperty("Host", gbkDomain);
							}

							@Override
							protected void copyInputHeader(String headerName, HttpServletRequest request, URLConnection connection) throws IOException {
								// Accept-Encoding is not forwarded, so the body arrives unencoded
								// and can be read as text for conversion.
								if (!"Accept-Encoding".equals(headerName)) {
									super.copyInputHeader(headerName, request, connection);
								}
							}

							@Override
							protected void initOutput(URLConnection connection, InputStream in, HttpServletResponse response) throws IOException {
								
								if (in != null) {
									String contentType = connection.getContentType();
									if (("js".equals(postfix) || (contentType != null && (contentType.startsWith("text/") || contentType.startsWith("application/javascript") || contentType.startsWith("application/json"))))) {
										cacheData = new CacheData();
										String charset = null;
										if (contentType != null) {
											charset = ContentType.getCharsetFromContentType(contentType);
										}
										if (charset == null) {
											charset = "UTF-8";
										}
										
										if(in!=null){
											OutputStream out = cacheData;
											GZIPOutputStream gzipout = null;
											if (WebUtils.isGZipSupported((HttpServletRequest) request)) {
												gzip = true;
												gzipout = new GZIPOutputStream(out);
												out = gzipout;
											}
											
											Chinese.toComplex(in, out, charset);
											if (gzipout != null) {
												// finish writes the gzip trailer without closing
												// cacheData, which is read back when the body is
												// copied.
												gzipout.finish();
											}
											cacheData.flushData();
										}
									}
								}
								super.initOutput(connection, in, response);
							}

							@Override
							protected void copyOutputHeaders(URLConnection connection, HttpServletResponse response, HttpServletRequest request) throws IOException {
								// Content-Length is the size of the converted, possibly
								// compressed, buffer rather than the upstream length.
								if(cacheData!=null){
									response.addHeader("Content-Length", Long.toString(cacheData.size()));
									if (gzip) {
										response.setHeader("Content-Encoding", "gzip");
									} 
								}
								super.copyOutputHeaders(connection, response, request);
							}

							@Override
							protected void copyOutputHeader(String headerName, List<String> values, URLConnection connection, HttpServletResponse response,
									HttpServletRequest request) throws IOException {
								//如果是已经重写了outputStream，则不添加原来的长度和压缩信息
								if(("Content-Length".equals(headerName)&&cacheData!=null)||"Content-Encoding".equals(headerName))return;
								super.copyOutputHeader(headerName, values, connection, response, request);
							}

							@Override
							protected void copyOutputStream(URLConnection connection, InputStream in, HttpServletResponse response) throws IOException {
								SystemConfig.debug("copy gb5 " + redirectUrl);
								if(cacheData!=null){
									try {
										IOUtils.copyStream(cacheData.getInputStream(), response.getOutputStream());
									} finally {
										// clear runs even when writing to the client throws.
										cacheData.clear();
									}
									response.getOutputStream().flush();
								}else{
									super.copyOutputStream(connection, in, response);
								}
							}
							
						}.rewrite((HttpServletRequest) request, (HttpServletResponse) response);
					} catch (Throwable e) {
						// Proxy failures are logged and the request ends here without calling the
						// chain.
						SystemConfig.error(e);
					}

					return;
				}
			} else if (gbkDomain == null) {
				// When no Host is found and gbkDomain is unset, the first such request's host
				// becomes gbkDomain. Later requests to gb5Domain are then proxied with that Host.
				gbkDomain = serverName;
			}
		}

		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {

	}

}
