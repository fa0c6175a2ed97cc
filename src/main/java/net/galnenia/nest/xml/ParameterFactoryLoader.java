package net.galnenia.nest.xml;

import net.galnenia.commons.util.xml.XmlLoader;

import org.w3c.dom.Element;

/**
 * Subclasses must set parameterLoader before config; propertiesLoader is optional.
 */
public abstract class ParameterFactoryLoader extends AbstractFactoryLoader {
	protected ParameterLoader parameterLoader;
	protected PropertiesLoader propertiesLoader;

	protected ParameterFactoryLoader() {

	}

	@Override
	public void config(Element element, XmlLoader loader) throws Exception {
		parameterLoader.config(element, loader);
		if(propertiesLoader!=null){
			propertiesLoader.config(element, loader);
		}
		super.config(element, loader);
	}


}
