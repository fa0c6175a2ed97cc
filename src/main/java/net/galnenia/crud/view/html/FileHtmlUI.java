/*
 * Renders a file upload input: every component property becomes an attribute, the name defaults to
 * the prefixed expression, and type is forced to file.
 */
package net.galnenia.crud.view.html;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CFile;

public class FileHtmlUI extends ValueComponentHtmlUI<CFile> {

	@Override
	public String display(CFile component, Object model, String prefix, UIManager manager) throws Exception {
		Map<String, String> p = HtmlUIUtils.getProperties(component, model, null);
		if (p == null) {
			p = new HashMap<String, String>();
		}
		// An explicit name wins; a name property whose value is null is replaced as well.
		if (p.get("name") == null) {
			p.put("name", component.getExpression(prefix));
		}
		p.put("type", "file");
		return HtmlUIUtils.createHtml("input", p);
	}

}
