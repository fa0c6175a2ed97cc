package net.galnenia.thunwind;

import java.util.Collection;

/**
 * 持久化管理器工厂
 */
public interface PersistenceManagerFactory {

    /**
     * 通过名称获取持久化管理器
     *
     * @param name 名称
     * @return 管理器
     * @throws Exception 异常
     */
    PersistenceManager getManager(String name) throws Exception;

    /**
     * 通过类型获取持久化管理器
     *
     * @param type 类型
     * @return 管理器
     * @throws Exception 异常
     */
    PersistenceManager getManager(Class type) throws Exception;

    /**
     * 通过类型获取管理器名称
     *
     * @param type 类型
     * @return 名称
     */
    String getManagerName(Class type);


    /**
     * 获取所有实例化的管理器
     * @return 管理器
     */
    Collection<PersistenceManager> getManagers();
}
