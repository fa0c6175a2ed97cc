package net.galnenia.nest;

import java.lang.reflect.Constructor;

/**
 * bean装饰器
 */
public interface BeanDecorator {

    /**
     * 装饰方法
     */
    public <T> T decorate(Class<T> c, T obj, String name) throws Exception;


    /**
     * 装饰方法
     */
    public BeanFactory decorate(Constructor constructor, MemberBase base, Class c) throws Exception;
    
}
