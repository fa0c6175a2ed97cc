package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;

/**
 * 定义函数过滤器，可以确定函数采用哪种方式代理，从而决定调用哪个MethodProxy
 */
public interface ProxyFilter
{
    /**
     * 用于策略模式，如果需要跳过，可返回任意负值
     * @param method 原来定义的函数
     * @param returnType 实际的返回类型
     * @return 用于表明使用哪个MethodProxy来生成函数体，如果需要跳过，可返回任意负值
     */
    int accept(Method method, Class returnType);
}
