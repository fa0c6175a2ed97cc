package net.galnenia.commons.cache;

import java.util.Map;

/**
 * Listens to changes of the maps a cache holds under its keys.
 */
public interface CacheMapListener<K, MK, MV> extends CacheEventListener {

    /**
     * Called after mapKey was put with mapValue into the map under the key.
     */
    void mapPut(Cache<? extends K, ? extends Map<? extends MK, ? extends MV>> cache, K key, MK mapKey, MV mapValue) throws Exception;

    /**
     * Called after mapKey was removed from the map under the key.
     */
    void mapRemove(Cache<? extends K, ? extends Map<? extends MK, ? extends MV>> cache, K key, MK mapKey, MV mapValue) throws Exception;

    /**
     * Called when the whole map under the key was cleared.
     */
    void mapClear(Cache<? extends K, ? extends Map<? extends MK, ? extends MV>> cache, K key) throws Exception;
}
