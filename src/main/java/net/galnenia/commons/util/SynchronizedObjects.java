package net.galnenia.commons.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One lock object per key, so that work on the same key is serialized while different keys run in
 * parallel: synchronized (objects.get(key)) { ... }.
 */
public class SynchronizedObjects<K> {

    private final ConcurrentHashMap<K, Object> locks = new ConcurrentHashMap<>();

    /**
     * The lock for a key; the same object every time for equal keys.
     */
    public Object get(K key) {
        // computeIfAbsent is atomic, so threads asking at once for a new key all get the same lock
        // object.
        return locks.computeIfAbsent(key, k -> new Object());
    }
}
