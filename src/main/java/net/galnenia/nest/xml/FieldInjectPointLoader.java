/*
 * Reads an injection point for one field: the element names the class and the field, and its
 * content is loaded as the value to inject.
 */
package net.galnenia.nest.xml;

import java.lang.reflect.Field;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.nest.FieldInjectPoint;

import org.w3c.dom.Element;

public class FieldInjectPointLoader implements InjectPointLoader {
	private Field field;
	private Object value;

	@Override
	public void config(Element element, final XmlLoader loader) throws Exception {
		// Both attributes are read through removeAttribute before the value is loaded; the value's
		// type is the field's generic type resolved against c.
		Class c = BeanUtils.getClassForName(loader.removeAttribute(element, "type"));
		field = BeanUtils.getField(c, loader.removeAttribute(element, "field"));
		XmlInjectLoader.InjectXmlLoader iLoader = (XmlInjectLoader.InjectXmlLoader) loader;
		value = iLoader.loadObject(element, BeanUtils.getRealType(field.getGenericType(), c), true);
	}

	@Override
	public FieldInjectPoint create() throws Exception {
		return new FieldInjectPoint(field,value);
	}

}
