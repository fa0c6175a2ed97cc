package net.galnenia.commons.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.galnenia.commons.util.ExceptionUtils;

/**
 * A cache in a map of this process. Entries set with an expiry in seconds are dropped once it has
 * passed; set and update do the same. Only {@link CacheListener}s receive events: a put for each
 * set or update, a remove for each removed or expired entry.
 */
public class SimpleCache<K, V> extends LocalCache<K, V> {

    /**
     * Values are wrapped in Item, so a null value can be stored. getCache then returns null while
     * contains is true.
     */
    private final Map<K, Item<V>> items = new ConcurrentHashMap<>();

    /**
     * Copy on write lets a listener be added while events are firing, without a
     * ConcurrentModificationException.
     */
    private final List<CacheListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    public SimpleCache() {
        // false: changed maps and collections are written back with set.
        super(false);
    }

    private static class Item<V> {
        final V value;
        /** Time in milliseconds after which the entry is gone; 0 for never. */
        final long expiresAt;

        Item(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * The live entry under the key; an expired one is removed here.
     */
    private Item<V> getItem(K key) {
        Item<V> item = items.get(key);
        // An expired entry stays in the map until a read reaches it here or a set replaces it.
        if (item != null && item.expiresAt > 0 && item.expiresAt <= System.currentTimeMillis()) {
            // Removes only this very entry, so a value set meanwhile survives and the remove event
            // fires once when threads race.
            if (items.remove(key, item)) {
                fireRemove(key, item.value);
            }
            return null;
        }
        return item;
    }

    @Override
    public V getCache(K key) {
        Item<V> item = getItem(key);
        return item == null ? null : item.value;
    }

    @Override
    public void set(K key, V value) {
        set(key, value, 0);
    }

    @Override
    public void set(K key, V value, int expires) {
        // Seconds become milliseconds in long arithmetic, so large expiries do not overflow int.
        // Example: expires 3600 at time T gives T + 3,600,000.
        items.put(key, new Item<>(value, expires > 0 ? System.currentTimeMillis() + expires * 1000L : 0));
        // Replacing an entry fires only put, never remove for the old value.
        for (CacheListener<K, V> listener : listeners) {
            try {
                listener.put(this, key, value);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
            }
        }
    }

    @Override
    public void update(K key, V value) {
        set(key, value, 0);
    }

    @Override
    public void update(K key, V value, int expires) {
        set(key, value, expires);
    }

    @Override
    public void remove(K key) {
        Item<V> item = items.remove(key);
        if (item != null) {
            fireRemove(key, item.value);
        }
    }

    private void fireRemove(K key, V value) {
        for (CacheListener<K, V> listener : listeners) {
            try {
                listener.remove(this, key, value);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
            }
        }
    }

    @Override
    public boolean contains(K key) {
        return getItem(key) != null;
    }

    @Override
    public Collection<K> getKeys() {
        // Copied into a list. ConcurrentHashMap tolerates getItem removing expired entries during
        // this loop.
        List<K> keys = new ArrayList<>();
        for (K key : items.keySet()) {
            if (getItem(key) != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addListener(CacheEventListener lisenter) {
        // Other listener kinds, such as map or collection listeners, are dropped without notice.
        if (lisenter instanceof CacheListener) {
            listeners.add((CacheListener<K, V>) lisenter);
        }
    }
}
