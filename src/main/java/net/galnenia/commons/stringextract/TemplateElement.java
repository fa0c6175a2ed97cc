/*
 * Template piece: a regex form plus matching that consumes input into values.
 */
package net.galnenia.commons.stringextract;

import java.util.Map;

public interface TemplateElement {
	
	public String getPattern();
	
	public void match(StringContext context,Map<String,Object> map);
}
