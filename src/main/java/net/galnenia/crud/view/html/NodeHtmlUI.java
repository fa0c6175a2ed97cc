/*
 * Collects a tree node's display properties into a map under the names the client side reads, such
 * as iconCls, hrefTarget, textStyle and textCls. The map is created lazily by put, so a node with
 * none of these properties yields null rather than an empty map.
 */
package net.galnenia.crud.view.html;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.view.NodePropertiedView;
import net.galnenia.crud.view.PropertyUtils;
import net.galnenia.crud.view.UIManager;

public class NodeHtmlUI implements HtmlUI<NodePropertiedView>{

	@Override
	public Object display(NodePropertiedView component, Object obj, String expression, UIManager uiManager) throws Exception {

		Map<String,String> properties =null;

		Object icon = component.getProperty(obj, "icon");
		if (icon instanceof String){
			properties = put(properties, "icon", (String) icon);
		}

		Object iconClass = component.getProperty(obj, "iconClass");
		if (iconClass!=null){
			properties = put(properties, "iconCls",DataConvert.toString(iconClass));
		}

		Object action = component.getProperty(obj, "action");
		//动作
		if (action!=null){
			// An action takes precedence over href and becomes a javascript: URL ending in a
			// Cyan.void$() call; href is read only when action is null.
			properties = put(properties, "href","javascript:" + HtmlUIUtils.getAction(action)+";Cyan.void$();");
		}else {
			String href = StringUtils.toString(component.getProperty(obj, "href"));
			if (href!=null){
				properties = put(properties, "href", href);
			}
		}

		Object target = component.getProperty(obj, "target");
		if (target instanceof String){
			properties = put(properties, "hrefTarget", (String) target);
		}

		// getAction is called even when the property is absent; only a non-null result is stored.
		String onclick = HtmlUIUtils.getAction(component.getProperty(obj, "onclick"));
		if (onclick!=null){
			properties = put(properties, "onclick", onclick);
		}

		String ondblclick =HtmlUIUtils.getAction(component.getProperty(obj, "ondblclick"));
		if (ondblclick!=null){
			properties = put(properties, "ondblclick", ondblclick);
		}

		String onselect = HtmlUIUtils.getAction(component.getProperty(obj, "onselect"));
		if (onselect!=null){
			properties = put(properties, "onselect", onselect);
		}

		// Style and class go under textStyle and textCls, so they style the node's text rather
		// than the node itself.
		String style = HtmlUIUtils.getStyle(component,obj);
		if (style!=null){
			properties = put(properties, "textStyle", style);
		}

		String className = PropertyUtils.getClass(component,obj);
		if (className!=null){
			properties = put(properties, "textCls", className);
		}

		return properties;
	}

	/**
	 * 放入属性值，属性表为空时先创建
	 */
	private static Map<String, String> put(Map<String, String> properties, String key, String value ) {
		// Returns the map it was given, or a new one when that was null, so every caller must
		// reassign the result.
		if (properties==null){
			properties = new HashMap<>();
		}
		properties.put(key,value);
		return properties;
	}

}
