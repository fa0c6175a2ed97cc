/*
 * Common base for the HTML renderers of component types; it adds only a protected constructor.
 */
package net.galnenia.crud.view.html;

import net.galnenia.crud.view.components.AbstractComponent;

public abstract class AbstractComponentHtmlUI<C extends AbstractComponent> implements HtmlUI<C> {

	protected AbstractComponentHtmlUI() {
		super();
	}

}
