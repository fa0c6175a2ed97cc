package net.galnenia.commons.aop.cache;

/**
 * What a cache entry of a method does with the cache.
 */
public enum CacheMethodType {
    /** The result is cached; while the key is cached the method is not called. */
    CACHE,
    /** The method is always called and its result stored. */
    PUT,
    /** The key is removed after the method returns. */
    EVICT
}
