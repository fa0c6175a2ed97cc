/*
 * Supplies a BeanFactory for a type and name, with an inject flag.
 */
package net.galnenia.nest;

/**
 * 默认bean工厂生产器
 */
public interface DefaultBeanFactoryProvider extends Scopes {

    public BeanFactory getFactory(Class type, String name,boolean inject, BeanContainer container) throws Exception;

}
