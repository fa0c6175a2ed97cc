/*
 * Final component over an Object model; its model and expression storage comes from
 * AbstractPageComponent.
 */
package net.galnenia.arachne.components;

import java.util.Map;

public final class BasePageComponent extends AbstractPageComponent<Object> {

	@Override
	public String createHtml(String tagName, Map<String, Object> attributes) throws Exception {
		throw new UnsupportedOperationException("Method net.galnenia.arachne.components.BasePageComponent.createHtml not yet implemented.");
	}

}
