package net.galnenia.nest;

import java.lang.reflect.Type;

/**
 * bean工厂，负责生成bean实例
 */
public interface BeanFactory extends Scopes{

    /**
     * 创建bean实例
     *
     * @param type                bean的类型，指定参数
     * @param beanContainer bean容器
     * @param name                bean的名字
     */
    public Object newInstance(Type type,BeanContainer beanContainer, String name) throws  Exception;

    /**
     * 获取实例对象的类型
     */
    public Class<?> getInstanceType(Class<?> c) throws Exception;

    /**
     * 返回bean的作用域
     */
    public String getScope();


    /**
     * 返回bean的作用域，默认与getScope()相同
     */
    public default String getScope(Class<?> c) {
        // Override this when the scope depends on the requested class.
        return getScope();
    }

}
