/*
 * Renders a CMoreLabel as a div holding the label text. When the text contains a <br> break, the
 * div is marked collapsed and gets a toggle button that switches it between the collapsed and
 * expanded class pairs.
 */
package net.galnenia.crud.view.html;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.view.Cell;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CMoreLabel;

public class MoreLabelHtmlUI extends AbstractComponentHtmlUI<CMoreLabel> {

	private static final Set<String> EXCLUSIONS = LabelHtmlUI.EXCLUSIONS;

	@Override
	public String display(CMoreLabel component, Object obj, String expression, UIManager uiManager) throws Exception {
		String text = component.getText(obj);
		// Only text that is not a Cell is HTML-escaped before the <br> check below.
		if (!( component.getText() instanceof Cell) ) {
			text = HtmlUtils.escapeHtml(text);
		}
		Map<String,String> properties = HtmlUIUtils.getProperties(component, obj, EXCLUSIONS);

		//多行文本默认折叠，可点击按钮展开
		if (text.contains("<br>")){
			if (properties==null){
				properties = new HashMap<String,String>();
			}
			// The collapse classes are appended to any class already set, so class box becomes box
			// cyan-more-label cyan-more-label-collapsed.
			String className = properties.get("class");
			if (StringUtils.isEmpty(className)){
				className = "cyan-more-label cyan-more-label-collapsed";
			}else {
				className += " cyan-more-label cyan-more-label-collapsed";
			}
			properties.put("class",className);

			StringBuilder buffer = new StringBuilder();
			HtmlUIUtils.createHtml( "div", properties, buffer );
			buffer.append(text);
			// The onclick compares the parent's whole className with the exact collapsed pair and
			// swaps it for the expanded pair; any other value is set to the collapsed pair.
			buffer.append("<button class=\"cyan-more-label-icon\" type=\"button\" onclick=\"this.parentNode.className=(this.parentNode.className=='cyan-more-label cyan-more-label-collapsed'?'cyan-more-label cyan-more-label-expanded':'cyan-more-label cyan-more-label-collapsed')\">&nbsp;</button>");
			buffer.append("</div>");
			return buffer.toString();
		}

		return HtmlUIUtils.createHtml( "div", properties, new StringBuilder() ).append(text).append("</div>").toString();
	}

}
