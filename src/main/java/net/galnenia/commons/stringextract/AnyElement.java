/*
 * Skips any text up to where a nested template next matches, then lets that template consume the
 * rest; its pattern is a lazy wildcard followed by the nested pattern.
 */
package net.galnenia.commons.stringextract;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnyElement implements TemplateElement{

	private StringTemplate template;
	
	private String pattern;
	
	public AnyElement(StringTemplate template){
		this.template = template;
		this.pattern = ".*?" + template.getPattern();
	}
	
	@Override
	public String getPattern() {
		return pattern;
	}

	@Override
	public void match(StringContext sc,Map<String,Object> map) {
		Pattern p = this.template.getPatternObj();
		Matcher m = p.matcher(sc.getS());
		int index = sc.getOffest();
		// When the nested pattern is not found, nothing is consumed or stored.
		if(m.find(index)){
			int start = m.start();
			// skip the characters before the nested template's match
			for (; index < start; index+=1) {
				sc.nextChar();
			}
			template.match(sc,map);
		}
	}
}
