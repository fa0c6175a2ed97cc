/*
 * For input tags, finds a source of choices for the field, writes it once per request as a span
 * component, and points the input's selectable attribute at that component. The source is a form
 * getter named by the selectable attribute, or the Selectable the form class registers for the
 * field. Failing those, for array or collection fields of enum, AdvancedEnum or boolean elements,
 * it is CollectionUtils.getCollection of the element type. Component results are used as they are.
 * Collections and arrays become a PageList with the current value preselected, and other results
 * go through PageConfig.createComponent.
 */
package net.galnenia.arachne;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.arachne.components.CollectionPageListModel;
import net.galnenia.arachne.components.PageComponent;
import net.galnenia.arachne.components.PageList;
import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.TypeValue;

public class SelectableFieldDecorator implements FieldDecorator {

	@Override
	public void decorate(String tagName, String name, TypeValue typeValue, Map<String, Object> attributes, ForwardContext forwardContext)
			throws Exception {
		if (tagName.equalsIgnoreCase("input")) {
			// Without a forward context there is no form class or request to work with.
			if (forwardContext == null) {
				return;
			}
			
			Selectable selectable = null;

			Object selectable1 = attributes.get("selectable");
			if (selectable1 != null) {
				// A string ending in ".class" is not looked up as a property; it leaves selectable
				// null and also skips the registered lookup below. A missing property is ignored.
				if (selectable1 instanceof String && !((String) selectable1).endsWith(".class")) {
					try {
						PropertyInfo property = BeanUtils.getProperty(
								forwardContext.getRequestContext().getFormClass(), (String) selectable1);
						if (property != null && property.getGetter() != null) {
							selectable = new MethodSelectable(property.getGetter());
						}
					}
					catch (NoSuchMethodException ex) {
					}
				}
			}
			else {
				selectable = forwardContext.getRequestContext().getFormClassInfo().getSelectable(name);
			}

			PageComponent component = null;
			// Default component id, e.g. "city$selectable" for field "city".
			String tname = name + "$selectable";
			Object result = null;

			if (selectable instanceof MethodSelectable) {
				MethodSelectable ms = (MethodSelectable) selectable;
				String mname = ms.getMethod().getName();
				// Getter name to property name: "getCities" becomes "cities". A MethodSelectable
				// whose method does not start with "get" yields no result and so no component.
				if (mname.startsWith("get")) {
					tname = Character.toLowerCase(mname.charAt(3)) + mname.substring(4);
					result = selectable.get(RequestContext.getContext().getForm(), name);
				}
			}
			else if (selectable == null && typeValue != null) {
				Class<?> clazz = typeValue.getType();
				Class<?> t = null;

				if (clazz.isArray()) {
					t = clazz.getComponentType();
				}
				else if (Collection.class.isAssignableFrom(clazz)) {
					t = BeanUtils.toClass(BeanUtils.getCollectionElementType(typeValue.getGType()));
				}

				// t stays null for scalar fields, so single-valued fields never get implicit
				// choices.
				if (t != null && (t.isEnum() || AdvancedEnum.class.isAssignableFrom(t) || t == boolean.class || t == Boolean.class)) {
					result = CollectionUtils.getCollection(t);
				}
			}

			if (result != null) {
				if (result instanceof PageComponent) {
					component = (PageComponent) result;
					component.setExpression(tname);
				}
				else if (result instanceof Collection || result instanceof Object[]) {
					// A collection result becomes a list only when the field itself is an array or
					// collection; otherwise component stays null and nothing is written.
					if (typeValue != null) {
						Class<?> clazz = typeValue.getType();
						if (clazz.isArray() || Collection.class.isAssignableFrom(clazz)) {
							Collection<Object> collection = null;

							if (result instanceof Object[]) {
								collection = Arrays.asList((Object[]) result);
							}
							else {
								collection = (Collection<Object>) result;
							}

							CollectionPageListModel<Object> model = new CollectionPageListModel<Object>(collection);

							// The current value is normalized to Object[] for setValues: arrays as
							// they are, collections copied, anything else boxed through
							// DataConvert.boxArray.
							Object value = typeValue.getValue();
							if (value != null) {
								Object[] vs = null;
								if (value instanceof Object[]) {
									vs = (Object[]) value;
								}
								else if (value instanceof Collection) {
									Collection<?> c = (Collection<?>) value;
									vs = c.toArray(new Object[c.size()]);
								}
								else {
									vs = DataConvert.boxArray(value);
								}
								model.setValues(vs);
							}

							// Every field reaching here is multi-valued, so showBox is always set
							// on this path.
							clazz = typeValue.getType();
							if (clazz.isArray() || Collection.class.isAssignableFrom(clazz)) {
								model.setShowBox(true);
							}

							component = new PageList();
							component.setExpression(tname);
							component.setModel(model);
						}
					}
				}
				else {
					component = PageConfig.createComponent(result, tname);
				}
			}

			if (component != null) {
				RequestContext context = forwardContext.getRequestContext();
				// A request attribute marks the component as written, so several inputs sharing
				// one source emit its HTML once per request.
				Object attr = context.getAttribute(tname + "$component$created");
				if (attr == null) {
					context.setAttribute(tname + "$component$created", "");

					Map<String, Object> config = new HashMap<String, Object>();
					config.put("component:init", "false");
					config.put("id", tname);
					String html = component.createHtml("span", config);

					if (html != null) {
						forwardContext.write(html);
					}
				}

				// Set on every matching input, even when the HTML was already written for an
				// earlier one.
				attributes.put("selectable", tname);

				if (typeValue != null) {
					Class<?> clazz = typeValue.getType();

					if (clazz != null && (clazz.isArray() || Collection.class.isAssignableFrom(clazz))) {
						// Multi-valued fields also get "multiple", stored with a null value.
						attributes.put("multiple", null);
					}
				}
			}
		}
	}
}
