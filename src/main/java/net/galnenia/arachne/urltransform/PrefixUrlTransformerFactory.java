/*
 * Chooses a PrefixUrlTransformer for a request by matching its context-relative path against a
 * configured array of prefixes, and returns null when none match.
 */
package net.galnenia.arachne.urltransform;

import javax.servlet.http.HttpServletRequest;

public class PrefixUrlTransformerFactory implements UrlTransformerFactory{
	private String[] prefixs;
	
	public PrefixUrlTransformerFactory(){}
	
	public PrefixUrlTransformerFactory(String[] prefixs) {
		super();
		this.prefixs = prefixs;
	}



	public String[] getPrefixs() {
		return prefixs;
	}

	public void setPrefixs(String[] prefixs) {
		this.prefixs = prefixs;
	}

	@Override
	public UrlTransformer getTransformer(HttpServletRequest request) {
		// Strips the context path so that prefixes are compared with the path inside the
		// application. With context "/app" and URI "/app/m/x", uri becomes "/m/x".
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		
		// The first matching prefix wins, so array order matters. prefixs must be set to a
		// non-null array before this is called.
		for(String prefix : prefixs){
			if(uri.equals(prefix) || uri.startsWith(prefix + "/")){
				return new PrefixUrlTransformer(prefix);
			}
		}
		
		return null;
	}

}
