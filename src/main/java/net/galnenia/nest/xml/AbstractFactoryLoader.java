/*
 * Base for XML-configured bean factory loaders: config reads the scope from the element through
 * XmlInjectLoader and keeps it for the subclasses' create.
 */
package net.galnenia.nest.xml;

import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.Scopes;

import org.w3c.dom.Element;

public abstract class AbstractFactoryLoader implements XmlLoader.XmlConfiguable, ObjectFactory<BeanFactory>, Scopes {
	protected String scope;

	@Override
	public void config(Element element, XmlLoader loader) throws Exception {
		this.scope = getScope(element);
	}

	public String getScope(Element element) {
		return XmlInjectLoader.getScope(element);
	}

}
