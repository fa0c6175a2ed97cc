package net.galnenia.commons.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache holding at most a fixed number of entries; the least recently used one is released
 * when a new entry exceeds the capacity. Values come from load, which also sees the value already
 * held so it can keep or replace it.
 */
public abstract class LRU<K, V> {

    private final int capacity;
    /**
     * Access order: get moves an entry to the end, so the first entry is always the least recently
     * used one.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true);

    public LRU(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Called on every get with the value held for the key (null if none). Returning null or the
     * old value keeps the old value; another value replaces it and the old one is released.
     */
    protected abstract V load(K key, V old) throws Exception;

    /**
     * Called when a value leaves the cache; by default calls release(value).
     */
    protected void release(K key, V value) throws Exception {
        release(value);
    }

    protected void release(V value) throws Exception {
    }

    public synchronized V get(K key) throws Exception {
        V old = map.get(key);
        V value = load(key, old);
        // The entry is left as it is, though map.get has already moved it to the most recent
        // place.
        if (value == null || value == old) {
            return old;
        }
        map.put(key, value);
        if (old != null) {
            // The old value is released only after the new one is in place.
            release(key, old);
        }
        // At most one entry is dropped per get, which is enough because each get adds at most one.
        if (map.size() > capacity) {
            Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
            Map.Entry<K, V> eldest = iterator.next();
            iterator.remove();
            release(eldest.getKey(), eldest.getValue());
        }
        return value;
    }

    /**
     * Drops the entry and releases its value.
     */
    public synchronized void remove(K key) throws Exception {
        V value = map.remove(key);
        if (value != null) {
            release(key, value);
        }
    }
}
