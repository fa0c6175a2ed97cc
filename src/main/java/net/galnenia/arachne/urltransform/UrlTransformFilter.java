package net.galnenia.arachne.urltransform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import net.galnenia.arachne.PageConfig;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UrlTransformFilter implements Filter {
	
	/**
	 * This is the fallback factory built in init. It stays null when no mapping pattern qualifies
	 * or when reading the descriptor fails.
	 */
	private UrlTransformerFactory factory;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String filterName = filterConfig.getFilterName();
		ServletContext context = filterConfig.getServletContext();
		
		try {
			// Scans every filter-mapping element of the WEB-INF document and keeps those whose
			// filter-name equals this filter's name.
			NodeList nodeList = XmlUtils.getChildElements(WebUtils.getWebInfDocument(context).getDocumentElement(),"filter-mapping");
			int n = nodeList.getLength();
			// The list is created lazily, so it stays null when no pattern qualifies, and the
			// factory then stays null too.
			List<String> prefixs = null;
			for(int i=0;i<n;i++){
				Element element = (Element) nodeList.item(i);
				String filterName1 = XmlUtils.getElementValue(element, "filter-name");
				if(filterName.equals(filterName1)){
					String pattern = XmlUtils.getElementValue(element, "url-pattern");
					
					if(pattern.endsWith("/*")){
						String prefix = pattern.substring(0, pattern.length() - 2);
						if(!prefix.contains("*") && prefix.length() > 0){
							if(prefixs == null){
								prefixs = new ArrayList<>();
							}
							prefixs.add(prefix);
						}
					}
				}
			}
			
			if(prefixs != null){
				factory = new PrefixUrlTransformerFactory(prefixs.toArray(new String[prefixs.size()]));
			}
		} catch (Exception ex){
			ExceptionUtils.logException(ex);
		}
	}
	
	/**
	 * Asks each globally registered factory in order and returns the first non-null transformer.
	 * The loop variable shadows the field, so after the loop the name refers to the field's
	 * fallback factory again. A null result means no transformer applies.
	 */
	private UrlTransformer getTransformer(HttpServletRequest request) throws Exception {
		UrlTransformerFactory[] factorys = PageConfig.getUrlTransformerFactorys();
		if(factorys != null){
			for(UrlTransformerFactory factory : factorys){
				UrlTransformer transformer = factory.getTransformer(request);
				if(transformer != null){
					return transformer;
				}
			}
		}
		
		return factory == null ? null : factory.getTransformer(request);
	}

	@Override
	public void doFilter(final ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		
		UrlTransformer transformer;
		// Because the lookup is wrapped in a catch of Throwable that returns, a failed lookup
		// means the chain is never invoked and the response is left as it is.
		try {
			transformer = getTransformer(httpRequest);
		} catch (Throwable ex) {
			//此处只能记录异常，不能抛出
			SystemConfig.error(ex);
			return;
		}
		if(transformer != null){
			// The transformer is stored under REQUEST_NAME so later code in the chain can reach
			// it.
			httpRequest.setAttribute(UrlTransformer.REQUEST_NAME, transformer);
			final String uri = httpRequest.getRequestURI();
			// With an empty context path and prefix "/m", "/m/page" becomes "/page" and "/m"
			// becomes "/". The full request URI, including any context path, is what gets passed
			// in.
			final String trasformUri = transformer.untransform(uri);
			
			httpRequest = new HttpServletRequestWrapper(httpRequest){
				// This field is mutable so that forward and include through this wrapper can
				// replace the reported URI with the dispatch target path.
				private String requestURI = trasformUri;

				@Override
				public String getRequestURI() {
					return requestURI;
				}

				@Override
				public Object getAttribute(String name) {
					// For the forward request URI attribute, returns the URI as it was received,
					// which hides any value stored under that name.
					if(RequestDispatcher.FORWARD_REQUEST_URI.equals(name)){
						return uri;
					}else{
						return super.getAttribute(name);
					}
				}
				
				@Override
				public RequestDispatcher getRequestDispatcher(final String path) {
					// Wraps the container's dispatcher so that the wrapper's URI is set to the
					// target path before the call is delegated. Relative paths are stored exactly
					// as given.
					final RequestDispatcher dispatcher = super.getRequestDispatcher(path);
					return new RequestDispatcher() {
						private String getURI(String path){
							// Drops any query string, so "/next.jsp?a=1" gives "/next.jsp".
							int index = path.indexOf('?');
							if(index >= 0 ){
								return path.substring(0,index);
							}
							return path;
						}

						@Override
						public void forward(ServletRequest servletRequest, ServletResponse servletResponse)
								throws ServletException, IOException {
							// The URI is not restored after the dispatch returns, so the wrapper
							// keeps reporting the target path afterwards.
							requestURI = getURI(path);
							dispatcher.forward(servletRequest, servletResponse);
						}

						@Override
						public void include(ServletRequest servletRequest, ServletResponse servletResponse)
								throws ServletException, IOException {
							requestURI = getURI(path);
							dispatcher.include(servletRequest, servletResponse);
						}
						
					};
				}
			};
		}else{
			// EMPTY is stored when no transformer applies, so the attribute is always present once
			// this filter has passed the request on.
			httpRequest.setAttribute(UrlTransformer.REQUEST_NAME, UrlTransformer.EMPTY);
		}
		filterChain.doFilter(httpRequest, servletResponse);
	}

	@Override
	public void destroy() {
	}

}
