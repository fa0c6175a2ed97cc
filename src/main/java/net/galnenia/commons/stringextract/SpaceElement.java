/*
 * Singleton that consumes a possibly empty run of whitespace, stopping on the last char of input
 * without advancing past it.
 */
package net.galnenia.commons.stringextract;

import java.util.Map;

public class SpaceElement implements TemplateElement{
	
	public static final SpaceElement INSTANCE = new SpaceElement();
	
	private SpaceElement(){}

	@Override
	public String getPattern() {
		return "\\s*";
	}

	@Override
	public void match(StringContext context,Map<String,Object> map) {
		while(context.hasNext() && Character.isWhitespace(context.getChar())){
			context.nextChar();
		}
	}
}
