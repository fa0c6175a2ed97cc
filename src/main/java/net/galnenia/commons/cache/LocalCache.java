package net.galnenia.commons.cache;

/**
 * Base of caches that hold their values in this process. Such a cache hands out the very objects
 * it holds, which is why the map and collection changes of {@link AbstractCache} work on copies.
 */
public abstract class LocalCache<K, V> extends AbstractCache<K, V> {

    /**
     * Chooses once, at construction, how store writes a changed value back.
     */
    private final boolean update;

    /**
     * @param update true to write a changed map or collection back with update, which reaches the
     *               replicas of the cache; false to write it with set, for a cache that sends such
     *               changes to its nodes itself
     */
    public LocalCache(boolean update) {
        this.update = update;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void store(K key, Object value) {
        // update also reaches the replicas of the cache; set keeps the change in this cache.
        if (update) {
            update(key, (V) value);
        } else {
            set(key, (V) value);
        }
    }
}
