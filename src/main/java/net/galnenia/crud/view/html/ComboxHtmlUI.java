/*
 * Renders a select element: attributes come from the inherited getProperties helper for tag
 * select, an empty option may come first, and each entry from the options iterator becomes an
 * option, marked selected when its value equals the value attribute.
 */
package net.galnenia.crud.view.html;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CCombox;
import net.galnenia.crud.view.components.SelectableComponent;

public class ComboxHtmlUI extends ValueComponentHtmlUI<CCombox> {
	/**
	 * These two drive the option list and the empty option, so they are kept out of the select's
	 * attributes.
	 */
	private static final Set<String> EXCLUSIONS = new HashSet<String>();
	static {
		EXCLUSIONS.add("options");
		EXCLUSIONS.add("nullable");
	}

	@Override
	public String display(CCombox component, Object model, String prefix, UIManager manager) throws Exception {
		Map<String, String> properties = getProperties(component, "select", model, prefix, EXCLUSIONS);

		StringBuilder builder = new StringBuilder();
		HtmlUIUtils.createHtml("select", properties, builder).append("\n");
		// The empty option is offered only for non-editable comboboxes; when nullable is unset, it
		// is added unless a require property is present.
		if (!component.isEditable(model)) {
			Boolean b = component.isNullable(model);
			if (b == null) {
				b = !properties.containsKey("require");
			}
			if (b == true) {
				builder.append("<option value=\"\">").append(component.getEmpty()).append("</option>\n");
			}
		}
		// The value attribute was already written onto the select tag above; here it is read back
		// only to choose the selected option.
		String value = (String) properties.get("value");
		for (Iterator<?> it = component.getOptions(model, prefix); it.hasNext();) {
			Object o = it.next();
			String text = SelectableComponent.getOptionText(o);
			String iValue = SelectableComponent.getOptionValue(o);

			// Option values are escaped for attribute use, and a null value is written as an empty
			// value.
			builder.append("<option value=\"").append(iValue == null ? "" : HtmlUtils.escapeAttribute(iValue))
					.append("\"");
			// Each option whose value equals the current one gets selected.
			if (StringUtils.equal(iValue, value)) {
				builder.append(" selected");
			}
			builder.append(">").append(text == null ? "" : HtmlUtils.escapeHtml(text)).append("</option>\n");
		}
		builder.append("\n</select>");
		return builder.toString();
	}
}
