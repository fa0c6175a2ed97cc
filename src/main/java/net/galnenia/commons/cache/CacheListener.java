package net.galnenia.commons.cache;

/**
 * Listens to values being put into or removed from a cache.
 */
public interface CacheListener<K, V> extends CacheEventListener {

    /**
     * Called after a value was set or updated.
     */
    void put(Cache<? extends K, ? extends V> cache, K key, V value) throws Exception;

    /**
     * Called after a value was removed or expired; value is the value it had.
     */
    void remove(Cache<? extends K, ? extends V> cache, K key, V value) throws Exception;
}
