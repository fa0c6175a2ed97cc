/*
 * Captures a variable's text by regex at the current char, storing it under its name unless the
 * name is empty or "*", then advancing past it. Its pattern is compiled by setAfter, which the
 * owning template calls for each variable before any match.
 */
package net.galnenia.commons.stringextract;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnenia.commons.util.StringUtils;

public class VarElement implements TemplateElement{

	private String name;
	private String pattern;
	private Pattern patternObj;
	private boolean ignoreCase;
	
	public VarElement(String name,String pattern,boolean ignoreCase){
		this.name = name;
		this.pattern = pattern;
		this.ignoreCase = ignoreCase;
	}
	
	public String getName(){
		return this.name;
	}
	
	void setAfter(String after) throws StringTemplateException{
		if(StringUtils.isEmpty(after)){
			// With nothing following, a lazy wildcard would match the empty string, so an explicit
			// pattern is required.
			if(this.pattern == null){
				throw new StringTemplateException("variable " + this.name + " require pattern");
			}
			this.patternObj = Pattern.compile(this.pattern,this.ignoreCase? Pattern.CASE_INSENSITIVE : 0);
		}else{
			// A lookahead for the following elements' patterns bounds the value, so a pattern-less
			// variable using lazy ".*?" takes the shortest text that the rest of the template can
			// follow.
			this.patternObj = Pattern.compile(getPattern() + "(?=" +after+")",this.ignoreCase? Pattern.DOTALL | Pattern.CASE_INSENSITIVE : Pattern.DOTALL);
		}
	}
	
	@Override
	public String getPattern() {
		return this.pattern == null ? ".*?" : this.pattern;
	}
	
	public Pattern getPatternObj(){
		return this.patternObj;
	}

	@Override
	public void match(StringContext context,Map<String,Object> map) {
		Matcher m = this.patternObj.matcher(context.getS());
		int index = context.getOffest();
		if(m.find(index) && index == m.start()){
			String v = m.group();
			if(!"*".equals(name) && name.length() > 0){
				map.put(this.name, v);
			}
			int len = v.length();
			for (int i = 0; i < len; i+=1) {
				if(i < len-1 || context.hasNext()){
					context.nextChar();
				}
			}
		}else{
			throw new IllegalArgumentException("no match value " + this.name 
					+ ",row:" + context.getRow()
					+ ",column:" + context.getColumn());
		}
	}
}
