/*
 * Shared rendering for groups of checkbox or radio inputs: subclasses pass the input type to the
 * static display, which writes one input and label per entry of the component's options iterator,
 * all inside a wrapper div. The current value is read once and turned into a list (from an array),
 * a collection, or a single string, then compared with each option's value to decide checked. One
 * attribute map is reused for every option, so value and checked are overwritten on each pass
 * while the other attributes carry over.
 */
package net.galnenia.crud.view.html;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.crud.view.components.SelectableComponent;

public abstract class ButtonGroupHtmlUI<C extends SelectableComponent> extends ValueComponentHtmlUI<C> {

	/**
	 * options becomes the per-option inputs, so it must not also be written as an attribute.
	 */
	private static final Set<String> EXCLUSIONS = Collections.singleton("options");

	public static String display(SelectableComponent component, Object model, String prefix, String type)
			throws Exception {
		TypeValue tv = component.getTypeValue(model);
		// A TypeValue, when there is one, supplies the value; otherwise the component's raw value
		// is used.
		Object v = tv == null ? component.getValue(model) : tv.getValue();
		if (v != null) {
			// Arrays become lists and other non-collection values become strings, so the matching
			// below only has to deal with a Collection or a String.
			if (v.getClass().isArray()) {
				v = CollectionUtils.asList(v);
			} else if (!(v instanceof Collection)) {
				v = DataConvert.getValueString(v);
			}
		}

		Map<String, String> properties = HtmlUIUtils.getProperties(component, model, EXCLUSIONS);
		if (properties == null) {
			properties = new HashMap<String, String>();
		}

		// An explicit name property wins; otherwise the prefixed expression names every input in
		// the group.
		if (properties.get("name") == null) {
			properties.put("name", component.getExpression(prefix));
		}

		HtmlComponentDecorator decorator = getDecorator();
		if (decorator != null) {
			// Decoration runs before type and class are set, so type always ends up as the given
			// one, while a class the decorator adds is kept.
			decorator.decorateField("input", component.getRealExpression(), tv, properties);
		}

		properties.put("type", type);
		if (!properties.containsKey("class")) {
			properties.put("class", type);
		}

		StringBuilder builder = new StringBuilder();
		builder.append("<div buttonGroupType=\"").append(type).append("\" class=\"").append(type).append("\">");
		for (Iterator<?> it = component.getOptions(model, prefix); it.hasNext();) {
			Object o = it.next();
			String text = SelectableComponent.getOptionText(o);
			String value = SelectableComponent.getOptionValue(o);
			properties.put("value", value);

			// A collection matches when any non-null element's string form equals the option
			// value; a single value matches by String equality. For the value ["a","c"], options
			// a, b and c come out checked, unchecked and checked.
			boolean checked = false;
			if (v != null) {
				if (v instanceof Collection) {
					for (Iterator<?> vs = ((Collection<?>) v).iterator(); vs.hasNext();) {
						Object o2 = vs.next();
						if (o2 != null && value.equals(DataConvert.getValueString(o2))) {
							checked = true;
							break;
						}
					}
				} else {
					checked = value.equals(v);
				}
			}

			// A null value makes createHtml write a bare checked attribute; the remove is needed
			// because the map still holds checked from the previous option.
			if (checked) {
				properties.put("checked", null);
			} else {
				properties.remove("checked");
			}

			builder.append("<span>");
			builder.append("<span>");
			HtmlUIUtils.createHtml("input", properties, builder);
			builder.append("</span>");
			// Option text is HTML-escaped, and null text gives an empty label.
			builder.append("<label>").append(text == null ? "" : HtmlUtils.escapeHtml(text)).append("</label>");
			builder.append("</span>");
		}
		builder.append("\n</div>");
		return builder.toString();
	}
}
