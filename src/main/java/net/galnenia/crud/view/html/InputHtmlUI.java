/*
 * Renders a text input, taking its attributes from the inherited getProperties helper for tag
 * input and forcing type to text.
 */
package net.galnenia.crud.view.html;

import java.util.Map;

import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CInput;

public class InputHtmlUI extends ValueComponentHtmlUI<CInput> {

	@Override
	public String display(CInput component, Object model, String prefix, UIManager manager) throws Exception {
		Map<String, String> p = getProperties(component, "input", model, prefix, null);
		// Set after the helper runs, so a type property cannot change it.
		p.put("type", "text");
		return HtmlUIUtils.createHtml("input", p);
	}

}
