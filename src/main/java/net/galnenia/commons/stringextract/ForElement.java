/*
 * Repeats a nested template over back-to-back matches that start at the current char, collecting
 * one result per repetition into a list stored under the element's name; the list is empty when
 * the first match does not start there.
 */
package net.galnenia.commons.stringextract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForElement implements TemplateElement {

	private String name;
	private StringTemplate template;

	public ForElement(String name, StringTemplate template) {
		this.name = name;
		this.template = template;
	}

	public StringTemplate getTemplate() {
		return template;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getPattern() {
		return "(" + this.template.getPattern() + ")*";
	}

	@Override
	public void match(StringContext context, Map<String, Object> map) {
		List<Object> list = new ArrayList<Object>();
		Pattern p = this.template.getPatternObj();
		Matcher m = p.matcher(context.getS());
		int index = context.getOffest();
		if (m.find(index) && m.start() == index) {
			do {
				Map<String, Object> map2 = new HashMap<String, Object>();
				this.template.match(context, map2);
				Object obj;
				// A body whose only variable is named this contributes its bare value instead of a
				// one-entry map.
				if (map2.containsKey("this") && map2.size() == 1) {
					obj = map2.get("this");
				} else {
					obj = map2;
				}
				list.add(obj);
				String v = m.group();
				index += v.length();
				// Element matching must have advanced exactly as far as the regex match; the
				// offset may lag only at end of input, because elements skip the final advance
				// there.
				if (context.getOffest() != index && context.hasNext()) {
					throw new IllegalArgumentException("not match");
				}
			} while(m.find() && m.start() == index);
		}
		map.put(this.name, list);
	}
}
