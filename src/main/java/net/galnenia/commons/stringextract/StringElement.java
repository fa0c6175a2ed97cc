/*
 * Matches fixed literal text char by char, optionally ignoring case by comparing upper-case forms,
 * and throws IllegalArgumentException with row and column on the first mismatch.
 */
package net.galnenia.commons.stringextract;

import java.util.Map;

import net.galnenia.commons.util.StringUtils;

public class StringElement implements TemplateElement{
	
	private String content;
	private boolean ignoreCase;
	
	public StringElement(String content,boolean ignoreCase){
		this.content = content;
		this.ignoreCase = ignoreCase;
	}
	
	public String getContent(){
		return this.content;
	}
	
	@Override
	public String toString(){
		return this.content;
	}
	
	@Override
	public String getPattern() {
		return StringUtils.pattern(content);
	}

	@Override
	public void match(StringContext context,Map<String,Object> map) {
		int len = this.content.length();
		for (int i = 0; i < len; i+=1) {
			char ch1 = this.content.charAt(i);
			char ch2 = context.getChar();
			if(this.ignoreCase? 
					Character.toUpperCase(ch1) != Character.toUpperCase(ch2)
					: ch1 != ch2
			){
				throw new IllegalArgumentException("error ch " + ch1 + ",require " + ch2
						+ ",row:" + context.getRow()
						+ ",column:" + context.getColumn()
				);
			}
			// The last char is not advanced past when input ends, so for content "ab" at the end
			// of input the offset stays on 'b'.
			if(i < len-1 || context.hasNext()){
				context.nextChar();
			}
		}
	}
}
