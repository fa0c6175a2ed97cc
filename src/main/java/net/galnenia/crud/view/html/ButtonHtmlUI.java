/*
 * Renders a button component as <button type="button">, taking its attributes from the component's
 * properties, its action as onclick and its HTML-escaped text as the body.
 */
package net.galnenia.crud.view.html;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CButton;

public class ButtonHtmlUI extends AbstractComponentHtmlUI<CButton> {
	/**
	 * Properties written in other ways than as plain attributes; DateButtonHtmlUI reuses this set.
	 */
	static final Set<String> EXCLUSIONS = new HashSet<String>();
	static {
		EXCLUSIONS.add("text");
		EXCLUSIONS.add("action");
	}

	@Override
	public String display(CButton component, Object model, String prefix, UIManager manager) throws Exception {
		Map<String, String> properties = HtmlUIUtils.getProperties(component, model, EXCLUSIONS);
		if (properties == null) {
			properties = new HashMap<String, String>();
		}

		// Forced after the properties are read, so a type property cannot change it.
		properties.put("type", "button");

		Object action = component.getAction(model);
		if (action != null) {
			properties.put("onclick", HtmlUIUtils.getAction(action));
		}
		Object icon = component.getIcon(model);
		// Only a String icon becomes an attribute; an icon of any other type is dropped.
		if (icon instanceof String) {
			properties.put("icon", (String) icon);
		}
		return HtmlUIUtils.createHtml("button", properties, new StringBuilder())
				.append(HtmlUtils.escapeHtml(component.getText(model))).append("</button>").toString();
	}
}
