/*
 * Renders a CPassword as an input of type password, using the shared value-component property map
 * built for an input tag.
 */
package net.galnenia.crud.view.html;

import java.util.Map;

import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CPassword;

public class PasswordHtmlUI extends ValueComponentHtmlUI<CPassword> {

	@Override
	public String display(CPassword component, Object obj, String expression, UIManager uiManager) throws Exception {
		Map<String,String> properties = getProperties(component, "input", obj, expression, null);
		properties.put("type", "password");

		return HtmlUIUtils.createHtml( "input", properties);
	}

}
