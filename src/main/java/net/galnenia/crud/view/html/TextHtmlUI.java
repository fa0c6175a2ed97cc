/*
 * Returns the string HTML-escaped; the record, expression and UI manager are ignored.
 */
package net.galnenia.crud.view.html;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.crud.view.UIManager;

public class TextHtmlUI implements HtmlUI<String>{

	@Override
	public Object display(String value, Object obj, String expression, UIManager uiManager) throws Exception {
		return HtmlUtils.escapeHtml(value);
	}

}
