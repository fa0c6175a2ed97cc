package net.galnenia.thunwind.collection;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.Spliterator;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.Session;

/**
 * A collection member of an entity backed by the database. Its elements are loaded on first read
 * and kept in the session cache under this object; until then size, emptiness and membership are
 * asked from the database. Adding and removing write to the database at once. It can stand in
 * for a List, Set or SortedSet field; the list and sorted-set views work on the loaded elements,
 * which are of the field's collection type.
 */
public abstract class LazyCollection<E> extends AbstractCollection<E> implements List<E>, SortedSet<E>, LazyObjectProxy {
    protected final Class<E> elementType;
    protected final Class<? extends Collection> collectionType;
    protected final Session session;

    protected LazyCollection(Class<E> elementType, Class<? extends Collection> collectionType, Session session) {
        this.elementType = elementType;
        this.collectionType = collectionType;
        this.session = session;
    }

    public Class<E> getElementType() {
        return elementType;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Loads the elements, in a new collection of the collection type.
     */
    @Override
    public abstract Collection<E> load() throws PersistenceException;

    protected abstract int getCount() throws PersistenceException;

    protected abstract boolean exists() throws PersistenceException;

    protected abstract boolean exists(Object o) throws PersistenceException;

    /**
     * Removes the element in the database; false when it was not there.
     */
    protected abstract boolean delete(Object o) throws PersistenceException;

    protected abstract void deleteAll() throws PersistenceException;

    /**
     * Collection methods cannot throw checked exceptions, so PersistenceException is wrapped in
     * PersistenceRuntimeException here and in the methods below.
     */
    public boolean isLoaded() {
        try {
            return session.inCache(getClass(), this);
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
    }

    /**
     * The loaded elements, loading them on first call.
     */
    @SuppressWarnings("unchecked")
    public Collection<E> getRealCollection() {
        try {
            return (Collection<E>) session.load((Class) getClass(), this);
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
    }

    @Override
    public int size() {
        // Once the elements are loaded, the answer comes from them; before that a count query
        // answers without loading them.
        if (isLoaded()) {
            return getRealCollection().size();
        }
        try {
            return getCount();
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
    }

    @Override
    public boolean isEmpty() {
        if (isLoaded()) {
            return getRealCollection().isEmpty();
        }
        try {
            return !exists();
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
    }

    @Override
    public boolean contains(Object o) {
        if (isLoaded()) {
            return getRealCollection().contains(o);
        }
        try {
            // isInstance is false for null and for values of another type, so those return false
            // without a query.
            return elementType.isInstance(o) && exists(o);
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
    }

    /**
     * Iterates over a copy of the loaded elements; remove goes through this collection.
     */
    @Override
    public Iterator<E> iterator() {
        // The copy keeps remove, which changes the cached collection, from breaking this iteration
        // with a ConcurrentModificationException.
        Iterator<E> iterator = new ArrayList<>(getRealCollection()).iterator();
        return new Iterator<E>() {
            private E current;

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public E next() {
                return current = iterator.next();
            }

            @Override
            public void remove() {
                // Removes from the database and from the cached elements; the copy being iterated
                // is not changed.
                LazyCollection.this.remove(current);
            }
        };
    }

    @Override
    public boolean remove(Object o) {
        try {
            boolean result = delete(o);
            // The cached elements change only when a row was actually deleted. An unloaded
            // collection picks up the change on its first load.
            if (result && isLoaded()) {
                getRealCollection().remove(o);
            }
            return result;
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
    }

    @Override
    public void clear() {
        try {
            // The database goes first, so if deleteAll throws, the cached elements still match the
            // database.
            deleteAll();
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
        if (isLoaded()) {
            getRealCollection().clear();
        }
    }

    @Override
    public Spliterator<E> spliterator() {
        return getRealCollection().spliterator();
    }

    // ---------------------------------------------------------------- List view

    private List<E> list() {
        // Throws ClassCastException when the loaded collection is not a List, as for a Set field.
        return (List<E>) getRealCollection();
    }

    @Override
    public E get(int index) {
        return list().get(index);
    }

    @Override
    public E remove(int index) {
        // Removal goes by value: the database deletes the matching rows and the loaded list drops
        // its first equal element.
        E e = get(index);
        remove(e);
        return e;
    }

    /**
     * Positions are not kept in the database.
     */
    @Override
    public void add(int index, E element) {
        throw new UnsupportedOperationException("positional add is not supported by " + getClass().getName());
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException("positional add is not supported by " + getClass().getName());
    }

    @Override
    public E set(int index, E element) {
        throw new UnsupportedOperationException("positional set is not supported by " + getClass().getName());
    }

    @Override
    public int indexOf(Object o) {
        return list().indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return list().lastIndexOf(o);
    }

    @Override
    public ListIterator<E> listIterator() {
        // These views are read-only because changes made through them would not reach the
        // database.
        return Collections.unmodifiableList(list()).listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return Collections.unmodifiableList(list()).listIterator(index);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return Collections.unmodifiableList(list()).subList(fromIndex, toIndex);
    }

    // ---------------------------------------------------------------- SortedSet view

    private SortedSet<E> sortedSet() {
        // Throws ClassCastException unless the field's collection type loads as a SortedSet.
        return (SortedSet<E>) getRealCollection();
    }

    @Override
    public Comparator<? super E> comparator() {
        return sortedSet().comparator();
    }

    @Override
    public SortedSet<E> subSet(E fromElement, E toElement) {
        return Collections.unmodifiableSortedSet(sortedSet()).subSet(fromElement, toElement);
    }

    @Override
    public SortedSet<E> headSet(E toElement) {
        return Collections.unmodifiableSortedSet(sortedSet()).headSet(toElement);
    }

    @Override
    public SortedSet<E> tailSet(E fromElement) {
        return Collections.unmodifiableSortedSet(sortedSet()).tailSet(fromElement);
    }

    @Override
    public E first() {
        return sortedSet().first();
    }

    @Override
    public E last() {
        return sortedSet().last();
    }

    /**
     * Equal when of the same class, element type and collection type; subclasses add the state
     * that selects the elements. The elements themselves are never compared, so the collection
     * can be a cache key without being loaded.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The classes must match exactly, so a subclass's equals can cast o once this returns
        // true.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        LazyCollection that = (LazyCollection) o;
        return elementType == that.elementType && collectionType == that.collectionType;
    }

    @Override
    public int hashCode() {
        // elementType must not be null; collectionType may be.
        return 31 * elementType.hashCode() + (collectionType == null ? 0 : collectionType.hashCode());
    }
}
