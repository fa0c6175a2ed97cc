package net.galnenia.commons.aop.cache;

import java.lang.reflect.Method;

/**
 * Builds the condition of a cache entry for one method of a class.
 */
public interface CacheConditionFactory {

    /**
     * Called by CacheInfo.bind on every binding; nothing here reuses the result.
     */
    CacheCondition getCondition(Class<?> c, Method method) throws Exception;
}
