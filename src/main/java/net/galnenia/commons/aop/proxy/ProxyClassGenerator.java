/*
 * Turns a configured ClassProxy into a loaded Class extending the given superclass.
 */
package net.galnenia.commons.aop.proxy;

/**
 * 生成代理类的底层代码，可用不同的实现来替换
 */
public interface ProxyClassGenerator
{
    Class generate(ClassProxy proxy, Class superClass) throws Exception;

    void addClassPath(String path) throws Exception;
}
