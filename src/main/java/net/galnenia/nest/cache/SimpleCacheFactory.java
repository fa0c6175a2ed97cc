/*
 * A factory that ignores type, container and name and returns a new in-memory SimpleCache on every
 * call.
 */
package net.galnenia.nest.cache;

import java.lang.reflect.Type;

import net.galnenia.commons.cache.SimpleCache;
import net.galnenia.nest.BeanContainer;

/**
 * 简单缓冲器工厂类
 */
public class SimpleCacheFactory extends AbstractCacheFactory {
    /**
     * 配置缓冲器工厂类
     */
    public SimpleCacheFactory() {
    }

    /**
     * 通过配置名创建缓冲器
     * @param name String
     * @return 缓冲器
     */
    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        return new SimpleCache();
    }
}
