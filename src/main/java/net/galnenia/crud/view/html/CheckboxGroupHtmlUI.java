/*
 * Renders a checkbox group by handing off to the shared ButtonGroupHtmlUI routine with input type
 * checkbox, so that several options can be checked at once.
 */
package net.galnenia.crud.view.html;

import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CCheckboxGroup;

public class CheckboxGroupHtmlUI extends ButtonGroupHtmlUI<CCheckboxGroup> {

	@Override
	public Object display(CCheckboxGroup component, Object model, String prefix, UIManager manager) throws Exception {
		return display(component, model, prefix, "checkbox");
	}

}
