/*
 * Contract for page components: given a model and an expression, createHtml builds markup for a
 * tag name and an attribute map.
 */
package net.galnenia.arachne.components;

import java.util.Map;

public interface PageComponent<M> {

	public static final String INIT = "component:init";

	public void setModel(M model);
	
	public void setExpression(String expression);
	
	public String createHtml(String tagName, Map<String, Object> attributes) throws Exception;
	
}
