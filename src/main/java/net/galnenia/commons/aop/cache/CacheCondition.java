package net.galnenia.commons.aop.cache;

/**
 * Tells whether a call uses the cache, from the target object and the call's arguments.
 */
public interface CacheCondition {

    /**
     * Any exception thrown here passes out of CacheInfo.accept unchanged.
     */
    boolean accept(Object obj, Object... parameters) throws Exception;
}
