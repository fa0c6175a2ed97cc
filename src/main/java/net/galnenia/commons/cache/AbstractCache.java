/*
 * Keeps collection values copy-on-write: each mutator takes the instance lock, reads the current
 * value with getCache, fills a new LinkedHashMap, ArrayList, LinkedHashSet or TreeSet from it,
 * applies the change to that copy and hands it to store. The views hold only the key. Reads wrap
 * the stored value as unmodifiable, and writes go back through the mutators. A value of the wrong
 * kind under the key reads as empty through a view, and the next put or add replaces it.
 */
package net.galnenia.commons.cache;

import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Base of caches that keep a map, list or set as a single value. Each change reads the value under
 * the key, changes a copy of it and writes the copy back with {@link #store}, so a value already
 * handed out is never changed in place. The views of getMap, getList, getSet and getSortedSet read
 * the value on every call and make their changes through the methods of this class, so a subclass
 * that overrides them sees every change.
 */
public abstract class AbstractCache<K, V> implements Cache<K, V> {

    /**
     * Writes a changed map or collection back; with update, so listeners and replicas see it.
     */
    @SuppressWarnings("unchecked")
    protected void store(K key, Object value) {
        update(key, (V) value);
    }

    public Object mapPut(K key, Object mapKey, Object mapValue) {
        // The lock serializes the read-copy-write of this instance; without it, two threads could
        // copy the same old value and the later store would drop the earlier change.
        synchronized (this) {
            Map<Object, Object> map = new LinkedHashMap<>();
            Object value = getCache(key);
            // Anything that is not a Map, including a missing value, is discarded: a String under
            // the key becomes the one-entry map {mapKey=mapValue}, and old is null. The map is
            // written even when mapValue equals the old value.
            if (value instanceof Map) map.putAll((Map<?, ?>) value);
            Object old = map.put(mapKey, mapValue);
            store(key, map);
            return old;
        }
    }

    /**
     * Returns the removed map value; nothing is written when the map has no such key.
     */
    public Object mapRemove(K key, Object mapKey) {
        synchronized (this) {
            Object value = getCache(key);
            // The check comes before copying, so a missing key or a non-map value is left as it
            // is, with no write.
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(mapKey)) return null;
            Map<Object, Object> map = new LinkedHashMap<>((Map<?, ?>) value);
            Object old = map.remove(mapKey);
            store(key, map);
            return old;
        }
    }

    public void mapPutAll(K key, Map<?, ?> m) {
        synchronized (this) {
            Map<Object, Object> map = new LinkedHashMap<>();
            Object value = getCache(key);
            // As in mapPut, a non-map value is replaced, and the map is written even when m is
            // empty.
            if (value instanceof Map) map.putAll((Map<?, ?>) value);
            map.putAll(m);
            store(key, map);
        }
    }

    public boolean listAdd(K key, Object e) {
        // An ArrayList always grows on add, so this returns true and always writes. A Set stored
        // under the key is copied into the list and stored back as a List.
        return addAll(key, new ArrayList<>(), Collections.singletonList(e));
    }

    public boolean listAddAll(K key, Collection<?> c) {
        return addAll(key, new ArrayList<>(), c);
    }

    public boolean setAdd(K key, Object e) {
        // Adding a duplicate leaves target unchanged, so addAll returns false and nothing is
        // stored. For example, adding a to {a, b} gives false and no write.
        return addAll(key, new LinkedHashSet<>(), Collections.singletonList(e));
    }

    public boolean setAddAll(K key, Collection<?> c) {
        return addAll(key, new LinkedHashSet<>(), c);
    }

    public boolean sortedSetAdd(K key, Object e, ScoreOf<?> scoreOf) {
        // The TreeSet uses the comparator built from this scoreOf, not the one of the stored set,
        // so the existing elements are re-sorted under the scoreOf given now.
        return addAll(key, new TreeSet<>(sortedComparator(scoreOf)), Collections.singletonList(e));
    }

    public boolean sortedSetAddAll(K key, Collection<?> c, ScoreOf<?> scoreOf) {
        return addAll(key, new TreeSet<>(sortedComparator(scoreOf)), c);
    }

    public boolean collectionRemove(K key, Object e) {
        // The copy keeps the kind of the stored collection, so removing from a sorted set keeps
        // its ordering.
        return change(key, c -> c.remove(e));
    }

    public boolean collectionRemoveAll(K key, Collection<?> c) {
        return change(key, c0 -> c0.removeAll(c));
    }

    public boolean collectionRetainAll(K key, Collection<?> c) {
        return change(key, c0 -> c0.retainAll(c));
    }

    /**
     * Leaves an empty map or collection of the same kind under the key; any other value is kept.
     */
    public void clearMapOrCollection(K key) {
        synchronized (this) {
            Object value = getCache(key);
            if (value instanceof Map) {
                store(key, new LinkedHashMap<>());
            } else if (value instanceof Collection) {
                // Copying and then clearing keeps the comparator of a TreeSet. The empty value is
                // written even when the value was already empty.
                Collection<Object> copy = copyOf((Collection<?>) value);
                copy.clear();
                store(key, copy);
            }
        }
    }

    /**
     * Adds to the collection under the key, which target receives first; the result is written
     * only when it changed.
     */
    private boolean addAll(K key, Collection<Object> target, Collection<?> c) {
        synchronized (this) {
            Object value = getCache(key);
            // The kind of target, chosen by the caller, becomes the stored kind whatever kind was
            // stored before.
            if (value instanceof Collection) target.addAll((Collection<?>) value);
            boolean changed = target.addAll(c);
            if (changed) store(key, target);
            return changed;
        }
    }

    private boolean change(K key, Predicate<Collection<Object>> change) {
        synchronized (this) {
            Object value = getCache(key);
            // A missing key or a non-collection value gives false and no write.
            if (!(value instanceof Collection)) return false;
            Collection<Object> copy = copyOf((Collection<?>) value);
            boolean changed = change.test(copy);
            if (changed) store(key, copy);
            return changed;
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> copyOf(Collection<?> c) {
        Collection<Object> copy;
        // SortedSet is tested before Set because every SortedSet is also a Set. Carrying the
        // comparator over keeps the order; a null comparator gives natural order.
        if (c instanceof SortedSet) {
            copy = new TreeSet<>((Comparator<Object>) ((SortedSet<?>) c).comparator());
        } else if (c instanceof Set) {
            copy = new LinkedHashSet<>();
        } else {
            copy = new ArrayList<>();
        }
        copy.addAll(c);
        return copy;
    }

    /**
     * Orders by score, and elements of equal score by their text (as Redis orders equal scores by
     * member), so that a set does not drop an element only because its score equals another's.
     */
    @SuppressWarnings("unchecked")
    private static Comparator<Object> sortedComparator(ScoreOf<?> scoreOf) {
        // If "x" and "y" both score 5, they are ordered "x" before "y" and both are kept. Two
        // elements with equal score and equal text still count as one.
        return new ScoreOfComparator<>((ScoreOf<Object>) scoreOf).thenComparing(String::valueOf);
    }

    @Override
    public <MK, MV> Map<MK, MV> getMap(K key) {
        return new CacheMap<>(key);
    }

    @Override
    public <E> List<E> getList(K key) {
        return new CacheList<>(key);
    }

    @Override
    public <E> Set<E> getSet(K key) {
        return new CacheSet<>(key);
    }

    @Override
    public <E> SortedSet<E> getSortedSet(K key, ScoreOf<? super E> scoreOf) {
        return new CacheSortedSet<>(key, scoreOf);
    }

    private class CacheMap<MK, MV> extends AbstractMap<MK, MV> {
        private final K key;

        CacheMap(K key) {
            this.key = key;
        }

        @SuppressWarnings("unchecked")
        private Map<MK, MV> current() {
            Object value = getCache(key);
            // Wrapping as unmodifiable makes entry-set removal or setValue fail instead of
            // changing the cached value in place. Every call reads again, so the view follows
            // later changes.
            return value instanceof Map ? Collections.unmodifiableMap((Map<MK, MV>) value) : Collections.emptyMap();
        }

        @Override
        public Set<Entry<MK, MV>> entrySet() {
            return current().entrySet();
        }

        @Override
        public int size() {
            return current().size();
        }

        @Override
        public boolean containsKey(Object mapKey) {
            return current().containsKey(mapKey);
        }

        @Override
        public MV get(Object mapKey) {
            return current().get(mapKey);
        }

        @SuppressWarnings("unchecked")
        @Override
        public MV put(MK mapKey, MV mapValue) {
            // AbstractMap.put throws UnsupportedOperationException by default; overriding it
            // routes the write through mapPut.
            return (MV) mapPut(key, mapKey, mapValue);
        }

        @SuppressWarnings("unchecked")
        @Override
        public MV remove(Object mapKey) {
            return (MV) mapRemove(key, mapKey);
        }

        @Override
        public void putAll(Map<? extends MK, ? extends MV> m) {
            mapPutAll(key, m);
        }

        @Override
        public void clear() {
            clearMapOrCollection(key);
        }
    }

    private class CacheList<E> extends AbstractList<E> {
        private final K key;

        CacheList(K key) {
            this.key = key;
        }

        @SuppressWarnings("unchecked")
        private List<E> current() {
            Object value = getCache(key);
            // Only a List counts, so a Set stored under the key reads as empty through this view.
            return value instanceof List ? Collections.unmodifiableList((List<E>) value) : Collections.emptyList();
        }

        @Override
        public E get(int index) {
            // Each index access reads the value again, so a loop by index that runs across a
            // change can mix old and new contents.
            return current().get(index);
        }

        @Override
        public int size() {
            return current().size();
        }

        @Override
        public Iterator<E> iterator() {
            return current().iterator();
        }

        @Override
        public boolean add(E e) {
            // Only the operations overridden here write. AbstractList's add(int, E), set and
            // remove(int) still throw UnsupportedOperationException.
            return listAdd(key, e);
        }

        @Override
        public boolean addAll(Collection<? extends E> c) {
            return listAddAll(key, c);
        }

        @Override
        public boolean remove(Object o) {
            return collectionRemove(key, o);
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return collectionRemoveAll(key, c);
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            return collectionRetainAll(key, c);
        }

        @Override
        public void clear() {
            clearMapOrCollection(key);
        }
    }

    private class CacheSet<E> extends AbstractSet<E> {
        protected final K key;

        CacheSet(K key) {
            this.key = key;
        }

        @SuppressWarnings("unchecked")
        protected Set<E> current() {
            Object value = getCache(key);
            return value instanceof Set ? Collections.unmodifiableSet((Set<E>) value) : Collections.emptySet();
        }

        @Override
        public Iterator<E> iterator() {
            return current().iterator();
        }

        @Override
        public int size() {
            return current().size();
        }

        @Override
        public boolean contains(Object o) {
            return current().contains(o);
        }

        @Override
        public boolean add(E e) {
            // A duplicate element returns false and writes nothing.
            return setAdd(key, e);
        }

        @Override
        public boolean addAll(Collection<? extends E> c) {
            return setAddAll(key, c);
        }

        @Override
        public boolean remove(Object o) {
            return collectionRemove(key, o);
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return collectionRemoveAll(key, c);
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            return collectionRetainAll(key, c);
        }

        @Override
        public void clear() {
            clearMapOrCollection(key);
        }
    }

    /**
     * The range views (subSet, headSet, tailSet) are read-only snapshots.
     */
    private class CacheSortedSet<E> extends CacheSet<E> implements SortedSet<E> {
        private final ScoreOf<? super E> scoreOf;

        CacheSortedSet(K key, ScoreOf<? super E> scoreOf) {
            super(key);
            this.scoreOf = scoreOf;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected SortedSet<E> current() {
            Object value = getCache(key);
            // A missing or non-sorted value reads as an empty TreeSet with this view's comparator,
            // so first and last throw NoSuchElementException and every range view is empty.
            return Collections.unmodifiableSortedSet(value instanceof SortedSet ? (SortedSet<E>) value : new TreeSet<>(comparator()));
        }

        @Override
        public Comparator<? super E> comparator() {
            // A new comparator is built from scoreOf on each call; it is not the comparator of the
            // stored set, which may differ if another scoreOf added to the key.
            return sortedComparator(scoreOf);
        }

        @Override
        public boolean add(E e) {
            return sortedSetAdd(key, e, scoreOf);
        }

        @Override
        public boolean addAll(Collection<? extends E> c) {
            return sortedSetAddAll(key, c, scoreOf);
        }

        @Override
        public SortedSet<E> subSet(E fromElement, E toElement) {
            // The range views are taken over the stored set, and changes write a new copy instead
            // of changing that set, so a view keeps the contents it saw.
            return current().subSet(fromElement, toElement);
        }

        @Override
        public SortedSet<E> headSet(E toElement) {
            return current().headSet(toElement);
        }

        @Override
        public SortedSet<E> tailSet(E fromElement) {
            return current().tailSet(fromElement);
        }

        @Override
        public E first() {
            // Reads the value again on each call and throws NoSuchElementException when the set is
            // empty.
            return current().first();
        }

        @Override
        public E last() {
            return current().last();
        }
    }
}
