package net.galnenia.commons.cache;

import java.util.Collection;
import java.util.Map;

/**
 * A node that a shared cache sends its changes to, named by cache name. This class applies each
 * change to this process's store of the cache ({@link BaseCache}); other processes are reached
 * through remote proxies of it. clientId names the node that sent the change.
 */
public class CacheNode {

    /**
     * Null nodes are enough because BaseCache finds the store by name, so the change lands in the
     * same store a factory built.
     */
    private static BaseCache<Object, Object> store(String cacheName) {
        return BaseCache.getCache(cacheName, null);
    }

    /**
     * Applied with set, which stores in this cache only. No method of this class uses clientId.
     */
    public void update(String cacheName, Object key, Object value, String clientId) {
        store(cacheName).set(key, value);
    }

    public void remove(String cacheName, Object key, String clientId) {
        store(cacheName).remove(key);
    }

    public void mapPut(String cacheName, Object key, Object mapKey, Object mapValue, String clientId) {
        store(cacheName).mapPut(key, mapKey, mapValue);
    }

    public void mapRemove(String cacheName, Object key, Object mapKey, String clientId) {
        store(cacheName).mapRemove(key, mapKey);
    }

    public void mapPutAll(String cacheName, Object key, Map<?, ?> m, String clientId) {
        store(cacheName).mapPutAll(key, m);
    }

    public void listAdd(String cacheName, Object key, Object e, String clientId) {
        store(cacheName).listAdd(key, e);
    }

    public void setAdd(String cacheName, Object key, Object e, String clientId) {
        store(cacheName).setAdd(key, e);
    }

    /**
     * scoreOf comes with the change so that this store orders the element by the same scores.
     */
    public void sortedSetAdd(String cacheName, Object key, Object e, ScoreOf<?> scoreOf, String clientId) {
        store(cacheName).sortedSetAdd(key, e, scoreOf);
    }

    public void listAddAll(String cacheName, Object key, Collection<?> c, String clientId) {
        store(cacheName).listAddAll(key, c);
    }

    public void setAddAll(String cacheName, Object key, Collection<?> c, String clientId) {
        store(cacheName).setAddAll(key, c);
    }

    public void sortedSetAddAll(String cacheName, Object key, Collection<?> c, ScoreOf<?> scoreOf, String clientId) {
        store(cacheName).sortedSetAddAll(key, c, scoreOf);
    }

    public void setRemove(String cacheName, Object key, Object e, String clientId) {
        store(cacheName).collectionRemove(key, e);
    }

    public void setRemoveAll(String cacheName, Object key, Collection<?> c, String clientId) {
        store(cacheName).collectionRemoveAll(key, c);
    }

    /**
     * Clears the map or collection under the key as one change, not element by element.
     */
    public void clearMapOrSet(String cacheName, Object key, String clientId) {
        store(cacheName).clearMapOrCollection(key);
    }

    /**
     * Asks this node to send changes to the node at url too; a plain node keeps no list of
     * nodes, so it does nothing.
     */
    public void registerNode(String url, String name) throws Exception {
    }
}
