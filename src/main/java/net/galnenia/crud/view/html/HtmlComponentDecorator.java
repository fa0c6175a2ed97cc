/*
 * Hook that lets renderers change an element's attribute map in place before it is written; the
 * field renderers here call decorateField with tag input.
 */
package net.galnenia.crud.view.html;

import java.util.Map;

import net.galnenia.commons.util.TypeValue;

public interface HtmlComponentDecorator {
	/**
	 * 应用到input,select,textarea
	 */
	void decorateField(String tag, String prefix, TypeValue tv, Map<String, String> properties) throws Exception;

	/**
	 * 应用到dateMenu,optionMenu,autocompeleteMenu
	 */
	void decorateMenu(String tag, String prefix, Object v, Map<String, String> properties) throws Exception;

}
