/*
 * Produces the HTML of the year-and-month button. Attributes start from the component's
 * properties, minus those ButtonHtmlUI excludes. Type and menu name are then forced over them,
 * icon and onclick are added when present, and the button text is HTML-escaped.
 */
package net.galnenia.crud.view.html;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CYearMonth;

/**
 * Renders a button that opens the client's year and month picker menu ("yearMonth"), like the date button.
 */
public class YearMonthHtmlUI extends AbstractComponentHtmlUI<CYearMonth> {

	@Override
	public String display(CYearMonth component, Object model, String prefix, UIManager manager) throws Exception {
		Map<String, String> properties = HtmlUIUtils.getProperties(component, model, ButtonHtmlUI.EXCLUSIONS);
		if (properties == null) {
			properties = new HashMap<String, String>();
		}

		properties.put("type", "button");
		properties.put("menu", "yearMonth");

		Object icon = component.getIcon(model);
		// Only a String icon is written; other icon values are left out.
		if (icon instanceof String) {
			properties.put("icon", (String) icon);
		}

		Object action = component.getAction(model);
		if (action != null) {
			properties.put("onclick", HtmlUIUtils.getAction(action));
		}
		return HtmlUIUtils.createHtml("button", properties, new StringBuilder())
				.append(HtmlUtils.escapeHtml(component.getText(model))).append("</button>").toString();
	}

}
