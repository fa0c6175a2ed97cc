package net.galnenia.commons.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * A cache of values by key. A value can also be a map, list, set or sorted set, reached through
 * the views of getMap, getList, getSet and getSortedSet, whose changes are written to the cache.
 * Expiry times are in seconds; zero or less means no time limit.
 */
public interface Cache<K, V> {

    /**
     * The value under the key, or null when there is none.
     */
    V getCache(K key);

    /**
     * Stores the value in this cache only.
     */
    void set(K key, V value);

    /**
     * Like set(key, value), but the value is dropped after expires seconds.
     */
    void set(K key, V value, int expires);

    /**
     * Stores the value and lets the listeners, replicas or nodes of the cache know of it.
     */
    void update(K key, V value);

    /**
     * Like update(key, value), but the value lasts expires seconds.
     */
    void update(K key, V value, int expires);

    void remove(K key);

    boolean contains(K key);

    /**
     * The keys held now; a cache with expiry leaves out the expired ones.
     */
    Collection<K> getKeys();

    /**
     * A cache ignores listeners of a kind it does not handle.
     */
    void addListener(CacheEventListener lisenter);

    <MK, MV> Map<MK, MV> getMap(K key);

    <E> List<E> getList(K key);

    <E> Set<E> getSet(K key);

    /**
     * A set under the key ordered by the scores that scoreOf gives.
     */
    <E> SortedSet<E> getSortedSet(K key, ScoreOf<? super E> scoreOf);
}
