/*
 * Renders a CTextArea as a textarea element whose value becomes the element body rather than an
 * attribute.
 */
package net.galnenia.crud.view.html;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CTextArea;

public class TextAreaHtmlUI extends ValueComponentHtmlUI<CTextArea>{

	/**
	 * Excluding value from the generic lookup leaves it unset, so getProperties fills it from the
	 * component value with its formatting rules.
	 */
	private static final Set<String> EXCLUSIONS = Collections.singleton("value");
	
	@Override
	public Object display(CTextArea component, Object obj, String expression, UIManager uiManager) throws Exception {
		Map<String,String> properties = getProperties(component, "input", obj, expression, EXCLUSIONS);
		properties.put("type", "text");

		String value = HtmlUtils.escapeTextAreaContent(properties.get("value"));
		// The value must be read and escaped before this line, since the same key is cleared here.
		properties.put("value", null);// 去掉此属性，值作为textarea的内容输出
		return HtmlUIUtils.createHtml("textarea", properties, new StringBuilder()).append(value).append("</textarea>").toString();
	}

}
