/*
 * Supplies a BeanFactory for a bean type and name within a container.
 */
package net.galnenia.nest;

/**
 * 根据配置文件中 factory工厂获取
 */
public interface BeanFactoryProvider extends Scopes{
    
    public BeanFactory getFactory(Class type,String name, BeanContainer container) throws Exception;
}
