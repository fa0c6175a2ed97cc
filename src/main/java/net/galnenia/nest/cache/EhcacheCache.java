/*
 * Adapts an Ehcache Cache to the LocalCache API. Null values are stored as NullObject.INSTANCE,
 * because a null Element from a lookup already means the key is absent; getCache turns the marker
 * back into null. The set methods write with replicator notification suppressed, while update and
 * remove let Ehcache notify its replicators. addListener bridges Ehcache's event notifications to
 * a CacheListener.
 */
package net.galnenia.nest.cache;

import java.util.Collection;

import net.galnenia.commons.cache.CacheEventListener;
import net.galnenia.commons.cache.CacheListener;
import net.galnenia.commons.cache.LocalCache;
import net.galnenia.commons.util.NullObject;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class EhcacheCache<K, V> extends LocalCache<K, V> {

    private Cache cache;

    public EhcacheCache(Cache cache) {
        super(true);
        this.cache = cache;
    }

    /**
     * Returns null both for a missing key and for a stored null. Use contains to tell the two
     * apart, since the marker object counts as a present key.
     */
    @Override
    public V getCache(K key) {
        Element element = cache.get(key);
        if (element == null) {
            return null;
        }
        Object value = element.getObjectValue();
        return (value instanceof NullObject) ? null : (V) value;
    }

    @Override
    public void set(K key, V value) {
        // The second argument, true, is Ehcache's doNotNotifyCacheReplicators flag, so this write
        // stays on this node.
        cache.put(new Element(key, value == null ? NullObject.INSTANCE : value), true);
    }

    @Override
    public void update(K key, V value) {
        // Passing false lets Ehcache hand the change to any configured replicators; that is the
        // only difference from set.
        cache.put(new Element(key, value == null ? NullObject.INSTANCE : value), false);
    }

    @Override
    public void set(K key, V value, int expires) {
        Element element = new Element(key, value == null ? NullObject.INSTANCE : value);
        // Ehcache measures time to live in seconds. For example, expires 60 drops the entry a
        // minute after the put.
        element.setTimeToLive(expires);
        cache.put(element, true);
    }

    @Override
    public void update(K key, V value, int expires) {
        Element element = new Element(key, value == null ? NullObject.INSTANCE : value);
        element.setTimeToLive(expires);
        cache.put(element, false);
    }

    @Override
    public void remove(K key) {
        // Passing false again lets the removal be replicated.
        cache.remove(key, false);

    }

    @Override
    public boolean contains(K key) {
        return cache.isKeyInCache(key);
    }

    @Override
    public Collection<K> getKeys() {
        return cache.getKeys();
    }

    /**
     * Listeners that are not CacheListener instances are ignored without error. Updates are
     * reported as puts, and expiry and eviction are reported as removals; a removeAll is not
     * reported. The value given to the listener is the stored object, which is NullObject.INSTANCE
     * where null was written.
     */
    @Override
    public void addListener(CacheEventListener lisenter) {
        if (lisenter instanceof CacheListener) {
            final CacheListener listener = (CacheListener) lisenter;
            cache.getCacheEventNotificationService().registerListener(new net.sf.ehcache.event.CacheEventListener() {
                @Override
                public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
                    try {
                        listener.remove(EhcacheCache.this, element.getObjectKey(), element.getObjectValue());
                    } catch (Exception ex) {
                        // Runtime exceptions pass through unchanged. Checked exceptions are
                        // wrapped in CacheException, because the Ehcache callback signature admits
                        // only unchecked exceptions.
                        if (ex instanceof RuntimeException) {
                            throw (RuntimeException) ex;
                        } else {
                            throw new CacheException(ex);
                        }
                    }
                }

                @Override
                public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
                    try {
                        listener.put(EhcacheCache.this, element.getObjectKey(), element.getObjectValue());
                    } catch (Exception ex) {
                        if (ex instanceof RuntimeException) {
                            throw (RuntimeException) ex;
                        } else {
                            throw new CacheException(ex);
                        }
                    }
                }

                @Override
                public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
                    notifyElementPut(cache, element);
                }

                @Override
                public void notifyElementExpired(Ehcache cache, Element element) {
                    notifyElementRemoved(cache, element);
                }

                @Override
                public void notifyElementEvicted(Ehcache cache, Element element) {
                    notifyElementRemoved(cache, element);
                }

                @Override
                public void notifyRemoveAll(Ehcache cache) {
                }

                @Override
                public void dispose() {
                }

                @Override
                public Object clone() throws CloneNotSupportedException {
                    return super.clone();
                }

            });
        }
    }

}
