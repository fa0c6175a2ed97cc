/*
 * Implements scoped lookup and storage on top of a per-container BeanMap that subclasses supply.
 * Reads ask for the map without creating it and return null when there is none, while writes ask
 * for it to be created first.
 */
package net.galnenia.nest;

public abstract class AbstractBeanScope implements BeanScope
{

    protected static final String NAME = "$$$$nest_bean_scope$$$";

    @Override
    public Object get(Class c, String name, BeanContainer container) throws Exception
    {
        BeanMap beanMap = getBeanMap(container, false);
        if (beanMap == null)
        {
            return null;
        }
        return beanMap.get(c, name);
    }

    @Override
    public void put(Class c, String name, Object bean, BeanContainer container) throws Exception
    {
        BeanMap beanMap = getBeanMap(container, true);
        if (beanMap != null)
        {
            beanMap.put(c, name, bean);
        }
    }

    /**
     * The create flag is false for get and true for put; if an implementation still returns null
     * on a put, the bean is dropped without error.
     */
    protected abstract BeanMap getBeanMap(BeanContainer container, boolean create) throws Exception;
}
