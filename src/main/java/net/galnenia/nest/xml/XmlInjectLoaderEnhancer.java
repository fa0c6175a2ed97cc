/*
 * Hook called after each bean is registered, given the declared class and its factory.
 */
package net.galnenia.nest.xml;

import net.galnenia.nest.BeanFactory;

import org.w3c.dom.Element;

public interface XmlInjectLoaderEnhancer {
    void load(Element element, Class beanClass, BeanFactory factory, XmlInjectLoader loader) throws Exception;
}
