/*
 * Renders a line-break component as a bare <br> tag, ignoring the model, prefix and manager.
 */
package net.galnenia.crud.view.html;

import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CBr;

public class BrHtmlUI extends AbstractComponentHtmlUI<CBr> {

	@Override
	public Object display(CBr component, Object model, String prefix, UIManager manager) throws Exception {
		// HtmlUIManager.union matches this exact string to leave out its &nbsp; separator around
		// line breaks.
		return "<br>";
	}

}
