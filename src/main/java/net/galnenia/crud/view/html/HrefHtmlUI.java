/*
 * Renders a link component as an <a> element with escaped text as its body, or as nothing at all
 * when the text is empty.
 */
package net.galnenia.crud.view.html;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CHref;

public class HrefHtmlUI extends AbstractComponentHtmlUI<CHref> {
	private static final Set<String> EXCLUSIONS = new HashSet<String>();
	static {
		EXCLUSIONS.add("text");
		EXCLUSIONS.add("action");
	}

	@Override
	public String display(CHref component, Object model, String prefix, UIManager manager) throws Exception {
		String text = component.getText(model);
		// Empty text returns an empty string, so no empty anchor is written.
		if (StringUtils.isEmpty(text)) {
			return "";
		}

		Map<String, String> properties = HtmlUIUtils.getProperties(component, model, EXCLUSIONS);
		if (properties == null) {
			properties = new HashMap<String, String>();
		}

		Object action = component.getAction(model);
		if (action != null) {
			// With an action, href defaults to # so the anchor stays clickable, and return false
			// is added after the handler to stop the browser following the href. For example,
			// action doSave() gives onclick="doSave();return false;".
			if (!properties.containsKey("href")) {
				properties.put("href", "#");
			}
			properties.put("onclick", HtmlUIUtils.getAction(action) + ";return false;");
		}
		return HtmlUIUtils.createHtml("a", properties, new StringBuilder()).append(HtmlUtils.escapeHtml(text)).append("</a>").toString();
	}
}
