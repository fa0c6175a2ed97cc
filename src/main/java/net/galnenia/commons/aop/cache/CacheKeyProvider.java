package net.galnenia.commons.aop.cache;

/**
 * Gives the cache key of a call from the target object and the call's arguments.
 */
public interface CacheKeyProvider {

    /**
     * Any exception thrown here passes out of CacheInfo.getKey unchanged.
     */
    String getKey(Object obj, Object... parameters) throws Exception;
}
