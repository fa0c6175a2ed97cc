/*
 * Reads the property children of a bean configuration into a PropertiesBase: each name is looked
 * up as a bean property of the class and its content loaded as that property's type.
 */
package net.galnenia.nest.xml;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.PropertiesBase;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PropertiesLoader implements XmlLoader.XmlConfiguable {
	protected Class c;
	protected PropertiesBase properties;

	public PropertiesLoader(Class c) {
		this.c = c;
	}

	@Override
	public void config(Element element, XmlLoader loader) throws Exception {
		XmlInjectLoader.InjectXmlLoader iLoader = (XmlInjectLoader.InjectXmlLoader) loader;
		// As in ParameterLoader, the class falls back to the one the element names.
		if (c == null) {
			c = loader.getClass(element);
		}
		NodeList childNodes = XmlUtils.getChildElements(element, "property");
		int n = childNodes.getLength();
		// Without property elements, properties stays null.
		if (n > 0) {
			PropertyInfo[] infos = new PropertyInfo[n];
			Object[] values = new Object[n];
			for (int i = 0; i < n; i++) {
				// element is reused for the current property; infos and values share index i.
				element = (Element) childNodes.item(i);
				String name = element.getAttribute("name");
				PropertyInfo info = BeanUtils.getProperty(c, name);
				infos[i] = info;
				values[i] = iLoader.loadObject(element, info.getType(), true);
			}
			properties = new PropertiesBase(c, infos, values);
		}
	}
	
	public Class getC() {
		return c;
	}

	public PropertiesBase getProperties() {
		return properties;
	}

}
