/*
 * Renders a CRadioGroup through the ButtonGroupHtmlUI display overload, passing radio as the input
 * type.
 */
package net.galnenia.crud.view.html;

import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CRadioGroup;

public class RadioGroupHtmlUI extends ButtonGroupHtmlUI<CRadioGroup> {

	@Override
	public Object display(CRadioGroup component, Object obj, String expression, UIManager uiManager) throws Exception {
		return display(component, obj, expression, "radio");
	}

}
