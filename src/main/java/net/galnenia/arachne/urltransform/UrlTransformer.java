/*
 * Defines how a URL is mapped for output and mapped back for incoming requests, along with an
 * optional parameter and script. EMPTY leaves every URL unchanged and returns null for both the
 * parameter and the script.
 */
package net.galnenia.arachne.urltransform;

public interface UrlTransformer {
	/**
	 * This is the attribute name under which the filter stores the transformer for the current
	 * request.
	 */
	public final static String REQUEST_NAME = UrlTransformer.class.getName();
	public final static UrlTransformer EMPTY = new UrlTransformer() {
		
		@Override
		public String transform(String url) {
			return url;
		}
		
		@Override
		public String untransform(String url) {
			return url;
		}
		
		@Override
		public Object getParam() {
			return null;
		}

		@Override
		public String getTransformJs() {
			return null;
		}
	};
	
	String transform(String url);
	
	String untransform(String url);
	
	Object getParam();
	
	String getTransformJs();
}
