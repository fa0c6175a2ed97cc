package net.galnenia.commons.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The store in this process of a cache shared between nodes: one per cache name, so the cache a
 * factory builds and the changes that other nodes send through {@link CacheNode} meet in the same
 * store.
 */
public class BaseCache<K, V> extends SimpleCache<K, V> {

    /**
     * One store per cache name for the whole process; every access goes through the lock on this
     * map in getCache, as HashMap is not thread safe.
     */
    private static final Map<String, BaseCache<?, ?>> CACHES = new HashMap<>();

    private BaseCache() {
    }

    /**
     * The store of the named cache, created on first use.
     *
     * @param nodes the nodes the cache is shared with; the store is the same whichever nodes ask,
     *              as the caller sends changes to them itself
     */
    @SuppressWarnings("unchecked")
    public static <K, V> BaseCache<K, V> getCache(String name, Collection<CacheNode> nodes) {
        synchronized (CACHES) {
            // The store is found by name alone, so a later call with other nodes still returns the
            // store made first.
            return (BaseCache<K, V>) CACHES.computeIfAbsent(name, n -> new BaseCache<>());
        }
    }
}
