package net.galnenia.commons.aop.cache;

import java.lang.reflect.Method;

/**
 * Builds the key provider of a cache entry for one method of a class.
 */
public interface CacheKeyProviderFactory {

    /**
     * Called by CacheInfo.bind on every binding; nothing here reuses the result.
     */
    CacheKeyProvider getProvider(Class<?> c, Method method) throws Exception;
}
