/*
 * Renders a single checkbox input: the component's properties become attributes, name and class
 * get defaults, checked is derived from the component's value, and an optional decorator adjusts
 * the map last.
 */
package net.galnenia.crud.view.html;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CCheckbox;

public class CheckboxHtmlUI extends ValueComponentHtmlUI<CCheckbox> {

	@Override
	public String display(CCheckbox component, Object model, String prefix, UIManager manager) throws Exception {
		TypeValue tv = component.getTypeValue(model);
		Object v = tv == null ? component.getValue(model) : tv.getValue();
		// With null exclusions, every property that is not a style becomes an attribute, including
		// any value property.
		Map<String, String> properties = HtmlUIUtils.getProperties(component, model, null);
		if (properties == null) {
			properties = new HashMap<String, String>();
		}

		properties.put("type", "checkbox");

		if (properties.get("name") == null) {
			properties.put("name", component.getExpression(prefix));
		}
		if (!properties.containsKey("class")) {
			properties.put("class", "checkbox");
		}

		// Without a value property the box submits "true" and is checked when the current value
		// converts to boolean true.
		if (properties.get("value") == null) {
			properties.put("value", "true");// 提交 "true"
			if (DataConvert.toBoolean(v)) {
				properties.put("checked", null);
			}
		} else {
			// With an explicit value, the box is checked only when the current value's string form
			// equals it; for example, value "Y" and model value "Y" gives checked.
			String valueString = DataConvert.toString(properties.get("value"));
			if (valueString.equals(DataConvert.toString(v))) {
				properties.put("checked", null);
			}
		}
		// Decoration runs after all the defaults and checked are set, so it sees them and can
		// change them.
		HtmlComponentDecorator decorator = getDecorator();
		if (decorator != null) {
			decorator.decorateField("input", component.getRealExpression(), tv, properties);
		}
		return HtmlUIUtils.createHtml("input", properties);
	}
}
