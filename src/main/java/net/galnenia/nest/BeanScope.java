package net.galnenia.nest;

/**
 * Bean作用域，作用域内多次创建返回相同对象，作用域外获取的将是不同对象
 *
 */
public interface BeanScope extends Scopes{
    /**
     * 获取对象，相同class，相同name的获取到相同的实例
     * @param c bean的类型
     * @param name bean的名字
     * @param container BeanContainer
     * @return 返回的对象实例
     * @throws Exception 抛出的异常，如果注入或容器初始化过程中有问题则可能抛出异常
     */
    Object get(Class c, String name, BeanContainer container) throws Exception;

    /**
     * 保存对象
     * @param c 类型
     * @param name 对象名字
     * @param obj 对象
     * @param container BeanContainer
     * @throws Exception 抛出的异常，如果注入或容器初始化过程中有问题则可能抛出异常
     */
    void put(Class c, String name, Object obj, BeanContainer container) throws Exception;
}
