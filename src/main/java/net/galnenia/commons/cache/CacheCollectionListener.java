package net.galnenia.commons.cache;

import java.util.Collection;

/**
 * Listens to changes of the lists and sets a cache holds under its keys.
 */
public interface CacheCollectionListener<K, E> extends CacheEventListener {

    /**
     * Called after element e was added to the list or set under the key.
     */
    void collectionAdd(Cache<? extends K, ? extends Collection<? extends E>> cache, K key, E e) throws Exception;

    /**
     * Called after element e was removed from the collection under the key.
     */
    void collectionRemove(Cache<? extends K, ? extends Collection<? extends E>> cache, K key, E e) throws Exception;

    /**
     * Called when the whole collection under the key was cleared.
     */
    void collectionClear(Cache<? extends K, ? extends Collection<? extends E>> cache, K key) throws Exception;
}
