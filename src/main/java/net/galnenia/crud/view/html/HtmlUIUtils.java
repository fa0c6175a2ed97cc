/*
 * Helpers shared by the HTML renderers: turning a component's properties into an attribute map,
 * building an inline style string from its layout and font properties, and writing an opening tag
 * from such a map. getProperties skips the style-related properties, resolves language-dependent
 * ones and event handlers, renames prompt to title, then adds the style built by getStyle.
 * createHtml writes the attributes, treating disabled, readOnly, checked and selected as boolean
 * attributes.
 */
package net.galnenia.crud.view.html;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.view.Propertied;
import net.galnenia.crud.view.PropertyUtils;

public final class HtmlUIUtils {
	/**
	 * Property holding a raw inline style; getStyle appends its generated declarations after it.
	 */
	public static final String STYLE = "style";

	/**
	 * Property names written only through the style attribute, so getProperties never writes them
	 * as attributes.
	 */
	private static final Set<String> STYLES = new HashSet<String>();

	static {
		STYLES.add("fontName");
		STYLES.add("fontSize");
		STYLES.add("color");
		STYLES.add("bold");
		STYLES.add("italic");
		STYLES.add("underLine");
		STYLES.add("width");
		STYLES.add("height");
		STYLES.add("backgroundColor");
	}

	private HtmlUIUtils() {
	}

	/**
	 * Starts from the raw style property, then adds display:none when hidden, followed by width,
	 * height, font family, font size, color, bold, italic, underline and background color in that
	 * order. Each part is added through StringUtils.concat with ";" as the separator, and any part
	 * whose value is null or false is skipped.
	 */
	public static String getStyle(Propertied<?> pd, Object model) throws Exception {
		String style = StringUtils.toString(pd.getProperty(model, STYLE));
		if (PropertyUtils.isHidden(pd, model)) {
			style = StringUtils.concat(style, "display:none", ";");
		}

		String value = toSize(PropertyUtils.getWidth(pd, model));
		if (value != null) {
			style = StringUtils.concat(style, "width:" + value, ";");
		}
		value = toSize(PropertyUtils.getHeight(pd, model));
		if (value != null) {
			style = StringUtils.concat(style, "height:" + value, ";");
		}

		value = PropertyUtils.getFontName(pd, model);
		if (value != null) {
			style = StringUtils.concat(style, "font-family:" + value, ";");
		}
		value = toSize(PropertyUtils.getFontSize(pd, model));
		if (value != null) {
			style = StringUtils.concat(style, "font-size:" + value, ";");
		}
		Object v = toColor(PropertyUtils.getColor(pd, model));
		if (v != null) {
			style = StringUtils.concat(style, "color:" + v, ";");
		}

		Boolean b = PropertyUtils.isBold(pd, model);
		if (b != null && b) {
			style = StringUtils.concat(style, "font-weight:bold", ";");
		}
		b = PropertyUtils.isItalic(pd, model);
		if (b != null && b) {
			style = StringUtils.concat(style, "font-style:italic", ";");
		}
		b = PropertyUtils.isUnderline(pd, model);
		if (b != null && b) {
			style = StringUtils.concat(style, "text-decoration:underline", ";");
		}
		v = toColor(PropertyUtils.getBackgroundColor(pd, model));
		if (v != null) {
			style = StringUtils.concat(style, "background-color:" + v, ";");
		}
		return style;
	}

	/**
	 * Strings pass through unchanged as CSS lengths; numbers are cut to whole pixels, so 12.7
	 * becomes "12px" and 100 becomes "100px". Any other type, or null, gives null, and the
	 * declaration is skipped.
	 */
	public static String toSize(Object obj) {
		if (obj != null) {
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj instanceof Number) {
				return ((Number) obj).intValue() + "px";
			}
		}
		return null;
	}

	/**
	 * Strings pass through unchanged, and AWT Color objects are encoded by HtmlUtils.encodeColor;
	 * any other type, or null, gives null, and the declaration is skipped.
	 */
	public static String toColor(Object obj) {
		if (obj != null) {
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj instanceof Color) {
				return HtmlUtils.encodeColor((Color) obj);
			}
		}
		return null;
	}

	/**
	 * Returns null when no property is written and there is no style, which is why callers replace
	 * null with a new map. The style property, the names in STYLES and the names in exclusions are
	 * all skipped.
	 */
	public static Map<String, String> getProperties(Propertied<?> pd, Object model, Set<String> exclusions)
			throws Exception {
		Map<String, String> p = null;
		Set<String> languageAttributes = PropertyUtils.getLanguageAttributes();
		for (String name : pd.getProperties()) {
			if ("style".equals(name)) {
				continue;
			}
			if (exclusions != null && exclusions.contains(name)) {
				continue;
			}
			if (STYLES.contains(name)) {
				continue;
			}

			Object v;
			// Language attributes and prompt are read in the current language, names starting with
			// "on" are event handlers passed through getAction, and all other names are read as
			// they are.
			if ((languageAttributes != null && languageAttributes.contains(name)) || "prompt".equals(name)) {
				v = pd.getPropertyWithLanguage(model, name);
			} else if (name.startsWith("on")) {
				v = HtmlUIUtils.getAction(pd.getProperty(model, name));
			} else {
				v = pd.getProperty(model, name);
			}
			if (p == null) {
				p = new HashMap<String, String>();
			}
			// The lookup above uses the original name, and only then is prompt written out as
			// title, the tooltip attribute.
			if ("prompt".equals(name)) {
				name = "title";
			}
			// A null value is kept as a key mapped to null, which createHtml writes as a bare
			// attribute name.
			p.put(name, v == null ? null : DataConvert.getValueString(v));
		}

		// The style is computed even when p is still null, so a style alone still yields a map.
		String style = getStyle(pd, model);
		if (style != null) {
			if (p == null) {
				p = new HashMap<String, String>();
			}
			p.put("style", style);
		}
		return p;
	}

	public static String createHtml(String tag, Map<String, String> properties) {
		return createHtml(tag, properties, new StringBuilder()).toString();
	}

	/**
	 * Writes only the opening tag; callers append the body and the closing tag themselves.
	 * Attributes follow the map's iteration order, which for a HashMap is unspecified.
	 */
	public static <T extends Appendable> T createHtml(String tag, Map<String, String> properties, T builder) {
		try {
			builder.append("<").append(tag);
			if (properties != null) {
				for (Map.Entry<String, String> en : properties.entrySet()) {
					String n = en.getKey();
					String v = en.getValue();

					// For these four names, matched without regard to case, the value "false"
					// leaves the attribute out and any other value, null included, writes only the
					// name. For example, checked=null gives " checked" and disabled="false" gives
					// nothing.
					if ("disabled".equalsIgnoreCase(n) || "readOnly".equalsIgnoreCase(n)
							|| "checked".equalsIgnoreCase(n) || "selected".equalsIgnoreCase(n)) {
						if ("false".equals(v)) {
							continue;
						} else {
							builder.append(" ").append(n);
						}
					} else {
						builder.append(" ").append(n);
						// Other attributes are written as name="escaped value", or as a bare name
						// when the value is null.
						if (v != null) {
							builder.append("=\"").append(HtmlUtils.escapeAttribute(v)).append("\"");
						}
					}
				}
			}
			builder.append(">");
			return builder;

		} catch (IOException e) {
			ExceptionUtils.wrapException(e);
			return null;
		}
	}

	/**
	 * An action becomes its toString form, and null stays null.
	 */
	public static String getAction(Object action) throws Exception {
		return action == null ? null : action.toString();
	}
}
