/*
 * Adds a fixed path prefix to root-relative URLs and strips it off again, so that the prefixed
 * path maps onto the application root. The prefix doubles as the parameter, and no script is
 * supplied.
 */
package net.galnenia.arachne.urltransform;

public class PrefixUrlTransformer implements UrlTransformer{
	private String prefix;
	
	public PrefixUrlTransformer(String prefix) {
		super();
		this.prefix = prefix;
	}

	public PrefixUrlTransformer(){}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String transform(String url) {
		// Only root-relative URLs that are not already under the prefix get it. With prefix "/a",
		// "/x" becomes "/a/x", while "/a", "/a/x" and "x" pass through unchanged.
		if(url.startsWith("/") && !url.equals(prefix) && !url.startsWith(prefix + "/")){
			return prefix + url;
		}else{
			return url;
		}
	}

	@Override
	public String untransform(String url) {
		// This is the inverse of transform: "/a" maps to "/" and "/a/x" maps to "/x". "/ab" is
		// left alone because only a whole path segment counts as a match.
		if(url.equals(prefix)){
			return "/";
		}else if(url.startsWith(prefix + "/")){
			return url.substring(prefix.length());
		}else{
			return url;
		}
	}

	@Override
	public Object getParam() {
		return prefix;
	}

	@Override
	public String getTransformJs() {
		return null;
	}

}
