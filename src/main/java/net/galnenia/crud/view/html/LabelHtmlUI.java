/*
 * Renders a CLabel as a span holding the label text, with the component's remaining properties as
 * attributes.
 */
package net.galnenia.crud.view.html;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.crud.view.Cell;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CLabel;

public class LabelHtmlUI extends AbstractComponentHtmlUI<CLabel>{


	/**
	 * Keeps text out of the attribute map because it is written as the span body; MoreLabelHtmlUI
	 * reuses this set.
	 */
	static final Set<String> EXCLUSIONS =Collections.singleton("text");

	@Override
	public String display(CLabel component, Object obj, String expression, UIManager uiManager) throws Exception {
		String text = component.getText(obj);
		// Text held as a Cell is written unchanged; any other text is HTML-escaped first.
		if (!( component.getText() instanceof Cell) ) {
			text = HtmlUtils.escapeHtml(text);
		}
		Map<String,String> properties = HtmlUIUtils.getProperties(component, obj, EXCLUSIONS);
		return HtmlUIUtils.createHtml( "span", properties, new StringBuilder() ).append(text).append("</span>").toString();
	}
	

}
