/*
 * Turns an XML bean element into a BeanFactory; the file-service provider here returns null for
 * classes it does not handle.
 */
package net.galnenia.nest.xml;

import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

import org.w3c.dom.Element;

public interface XmlBeanFactoryProvider {

    BeanFactory getFactory(Class clazz, String name, Element element, BeanContainer container, XmlInjectLoader loader) throws Exception;

}
