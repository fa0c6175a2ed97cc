/*
 * Builds a ConstructorBeanFactory for the class named by the element; create combines the chosen
 * constructor, its arguments, the scope and the property values.
 */
package net.galnenia.nest.xml;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.nest.ConstructorBeanFactory;

import org.w3c.dom.Element;

public class ConstructorFactoryLoader extends ParameterFactoryLoader {
	private ConstructorLoader constructorLoader;

	@Override
	public void config(Element element, XmlLoader loader) throws Exception {
		String name = element.getAttribute("imp");
		if (StringUtils.isEmpty(name)) {
			name = element.getAttribute("class");
		}
		// imp takes precedence; class is read only when imp is empty.
		Class c = BeanUtils.getClassForName(name);
		this.parameterLoader = constructorLoader = new ConstructorLoader(c);
		this.propertiesLoader = new PropertiesLoader(c);
		// Both loaders must exist before super.config, which configures them on this element.
		super.config(element, loader);
	}

	@Override
	public ConstructorBeanFactory create() throws Exception {
		ConstructorBeanFactory f = new ConstructorBeanFactory(constructorLoader.getConstructor(), scope, constructorLoader.getParameters());
		f.setProperties(propertiesLoader.getProperties());
		return f;
	}

}
