package net.galnenia.commons.util;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers for collections, arrays and iteration, plus a few map views used as expression contexts.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A function that may throw; map and mapToList rethrow what it throws.
     */
    public interface Mapper<T, R, E extends Exception> {
        R map(T t) throws E;
    }

    /**
     * A map with String keys where only isEmpty, containsKey, get and put have a meaning; such maps
     * are lookup views (request, expression contexts) whose entries cannot be listed.
     */
    public abstract static class SimpleMap<V> extends AbstractMap<String, V> {

        @Override
        public abstract boolean isEmpty();

        @Override
        public abstract boolean containsKey(Object key);

        @Override
        public abstract V get(Object key);

        @Override
        public abstract V put(String key, V value);

        @Override
        public Set<Map.Entry<String, V>> entrySet() {
            // AbstractMap builds size, equals, hashCode, toString, keySet, values and
            // containsValue on entrySet, so all of these throw here unless a subclass overrides
            // them.
            throw new UnsupportedOperationException("Method not implemented.");
        }
    }

    /**
     * Evaluates each key as an expression against obj (with the optional variables), e.g. "user.name"
     * or "price * count". Every key counts as present. With cache on, each expression is evaluated
     * once; turn it off when obj changes while the map is reused.
     */
    public static class EvalMap extends SimpleMap<Object> {
        private final Object obj;
        private final Map<String, ?> variables;
        private final Map<String, Object> cache;

        public EvalMap(Object obj) {
            this(obj, null, true);
        }

        public EvalMap(Object obj, Map<String, ?> variables) {
            this(obj, variables, true);
        }

        public EvalMap(Object obj, boolean cache) {
            this(obj, null, cache);
        }

        private EvalMap(Object obj, Map<String, ?> variables, boolean cache) {
            this.obj = obj;
            this.variables = variables;
            this.cache = cache ? new HashMap<String, Object>() : null;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            // Every key is reported present, even one that is not a valid expression; only get
            // evaluates it.
            return true;
        }

        @Override
        public Object get(Object key) {
            // A null key becomes the expression "null".
            String expression = String.valueOf(key);
            // This uses containsKey rather than a null check, so an expression that evaluates to
            // null is cached too and not evaluated again.
            if (cache != null && cache.containsKey(expression)) {
                return cache.get(expression);
            }
            Object value = null;
            try {
                value = BeanUtils.eval(expression, obj, (Map<String, Object>) variables);
            } catch (UtilException ex) {
                ExceptionUtils.wrapException(ex);
            }
            if (cache != null) {
                cache.put(expression, value);
            }
            return value;
        }

        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException("Method not implemented.");
        }
    }

    /**
     * The properties of a bean as a map: keys are property names, reads and writes go through the
     * bean's accessors. A name that is not a property reads as null.
     */
    public static class ObjectMap extends SimpleMap<Object> {
        private final Object obj;

        public ObjectMap(Object obj) {
            this.obj = obj;
        }

        /**
         * Any lookup failure, including a non-String key or a null obj, reads as no such property.
         */
        private PropertyInfo getProperty(Object key) {
            try {
                return BeanUtils.getProperty(obj.getClass(), (String) key);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public boolean isEmpty() {
            // Reports non-empty even for a bean with no properties.
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return getProperty(key) != null;
        }

        @Override
        public Object get(Object key) {
            PropertyInfo property = getProperty(key);
            if (property == null) {
                return null;
            }
            try {
                return property.get(obj);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                // Reached only if wrapException returns normally.
                return null;
            }
        }

        @Override
        public Object put(String key, Object value) {
            PropertyInfo property = getProperty(key);
            if (property == null) {
                // Unlike get, an unknown name is an error here rather than null.
                throw new IllegalArgumentException("no property " + key + " in " + obj.getClass().getName());
            }
            try {
                Object oldValue = property.get(obj);
                property.set(obj, value);
                return oldValue;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            }
        }
    }

    /**
     * A hash map whose String keys are stored in lower case, so "Name" and "NAME" are one key.
     */
    public static class IgnoreCaseMap<K, V> extends HashMap<K, V> {
        private static final long serialVersionUID = -2946213417207617853L;

        private static Object toKey(Object key) {
            // toLowerCase uses the default locale, so the stored form of a key can differ between
            // locales.
            return key instanceof String ? ((String) key).toLowerCase() : key;
        }

        @Override
        public V put(K key, V value) {
            // Keys read back through keySet or entrySet are the lower-cased forms.
            return super.put((K) toKey(key), value);
        }

        @Override
        public V get(Object key) {
            return super.get(toKey(key));
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(toKey(key));
        }

        @Override
        public V remove(Object key) {
            return super.remove(toKey(key));
        }
    }

    /**
     * An insertion-ordered map for identifiers such as column names: lookups ignore case, while the
     * keys keep the spelling they were first put with.
     */
    public static class IgnoreIdentityCaseMap extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 6416253512791380262L;
        /**
         * Maps the lower-case form to the first spelling. It is kept in step with the entries only
         * through put and remove.
         */
        private final Map<String, String> keys = new HashMap<String, String>();

        private Object getRealKey(Object key) {
            if (key instanceof String) {
                String realKey = keys.get(((String) key).toLowerCase());
                if (realKey != null) {
                    return realKey;
                }
            }
            return key;
        }

        @Override
        public Object put(String key, Object value) {
            // A null key skips the spelling index and is stored as is.
            if (key != null) {
                // putIfAbsent keeps the first spelling: put("Name", 1) then put("NAME", 2) leaves
                // one entry, keyed "Name", with value 2.
                String realKey = keys.putIfAbsent(key.toLowerCase(), key);
                if (realKey != null) {
                    key = realKey;
                }
            }
            // Replacing an existing key does not change its position in the insertion order.
            return super.put(key, value);
        }

        @Override
        public Object get(Object key) {
            return super.get(getRealKey(key));
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(getRealKey(key));
        }

        @Override
        public Object remove(Object key) {
            Object realKey = getRealKey(key);
            // Dropping the spelling lets a later put register a new one.
            if (realKey instanceof String) {
                keys.remove(((String) realKey).toLowerCase());
            }
            return super.remove(realKey);
        }
    }

    /**
     * An empty sorted set that still reports the comparator it was made with; every range view is
     * itself.
     */
    public static class EmptySortedSet<E> extends AbstractSet<E> implements SortedSet<E> {
        private final Comparator<? super E> comparator;

        /**
         * A null comparator means natural ordering.
         */
        public EmptySortedSet(Comparator<? super E> comparator) {
            this.comparator = comparator;
        }

        @Override
        public Iterator<E> iterator() {
            return Collections.emptyIterator();
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public Comparator<? super E> comparator() {
            return comparator;
        }

        @Override
        public SortedSet<E> subSet(E fromElement, E toElement) {
            // Every range of an empty set is empty, so the bounds are not checked.
            return this;
        }

        @Override
        public SortedSet<E> headSet(E toElement) {
            return this;
        }

        @Override
        public SortedSet<E> tailSet(E fromElement) {
            return this;
        }

        @Override
        public E first() {
            // An empty SortedSet has no first or last element, as the interface requires.
            throw new NoSuchElementException();
        }

        @Override
        public E last() {
            throw new NoSuchElementException();
        }
    }

    /**
     * Positional arguments as a map keyed "start", "start+1"...; asMap(1, a, b) gives {"1": a, "2": b}.
     */
    public static Map<String, Object> asMap(int start, Object... values) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                // start + i wraps past Integer.MAX_VALUE. A null or empty values array gives an
                // empty map.
                map.put(Integer.toString(start + i), values[i]);
            }
        }
        return map;
    }

    /**
     * Creates a collection for a declared type: a concrete class is instantiated; for an interface
     * or abstract class List and Collection give ArrayList, Set LinkedHashSet, SortedSet TreeSet,
     * Queue LinkedList and EnumSet an empty EnumSet of its element type.
     */
    public static <E> Collection<E> createCollection(Type type) throws Exception {
        return createCollection(type, 0);
    }

    public static <E> Collection<E> createCollection(Type type, int size) throws Exception {
        Class<?> c = BeanUtils.toClass(type);
        // A concrete type is used as declared and needs an accessible no-argument constructor.
        // size only pre-sizes an ArrayList.
        if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
            if (c == ArrayList.class) {
                return new ArrayList<E>(size);
            }
            return (Collection<E>) c.newInstance();
        }
        // EnumSet is abstract and a Set, so it must be tested before the Set branches. Its element
        // type comes from the generic type.
        if (EnumSet.class.isAssignableFrom(c)) {
            return EnumSet.noneOf((Class) BeanUtils.toClass(BeanUtils.getCollectionElementType(type)));
        }
        // SortedSet is tested before Set, since every SortedSet is also a Set. A NavigableSet gets
        // a TreeSet too.
        if (SortedSet.class.isAssignableFrom(c)) {
            return new TreeSet<E>();
        }
        if (Set.class.isAssignableFrom(c)) {
            return new LinkedHashSet<E>();
        }
        // Deque is a Queue, and LinkedList serves both.
        if (Queue.class.isAssignableFrom(c)) {
            return new LinkedList<E>();
        }
        return new ArrayList<E>(size);
    }

    /**
     * Creates the collection and adds the given elements.
     */
    public static <E> Collection<E> createCollection(Type type, Collection<? extends E> elements) throws Exception {
        // elements must not be null; its size pre-sizes an ArrayList result.
        Collection<E> c = createCollection(type, elements.size());
        c.addAll(elements);
        return c;
    }

    public static <K, V> Map<K, V> createMap(Class<?> type) throws Exception {
        return createMap(type, false);
    }

    /**
     * Creates a map for a declared type: a concrete class is instantiated; for an interface or
     * abstract class SortedMap gives TreeMap, ConcurrentMap ConcurrentHashMap, and any other map a
     * LinkedHashMap when linked (keeps insertion order) or else a HashMap.
     */
    public static <K, V> Map<K, V> createMap(Class<?> type, boolean linked) throws Exception {
        // For a concrete type, linked is ignored.
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            return (Map<K, V>) type.newInstance();
        }
        if (SortedMap.class.isAssignableFrom(type)) {
            // TreeMap uses natural key order, so keys must be Comparable.
            return new TreeMap<K, V>();
        }
        if (ConcurrentMap.class.isAssignableFrom(type)) {
            return new ConcurrentHashMap<K, V>();
        }
        return linked ? new LinkedHashMap<K, V>() : new HashMap<K, V>();
    }

    /**
     * Iterates an Iterator, an Iterable, an array (of any component type) or the entries of a Map;
     * any other value, and null, gives null.
     */
    public static Iterator getIterator(Object value) {
        // Returned as is, so iterating it consumes the caller's iterator.
        if (value instanceof Iterator) {
            return (Iterator) value;
        }
        if (value instanceof Iterable) {
            return ((Iterable) value).iterator();
        }
        if (value instanceof Map) {
            return ((Map) value).entrySet().iterator();
        }
        if (value != null && value.getClass().isArray()) {
            return asList(value).iterator();
        }
        return null;
    }

    /**
     * A value as a collection: a Collection itself, an array or an Iterable as a list, the entries of
     * a Map; an enum class gives its constants and boolean gives true and false. Any other value,
     * and null, gives null.
     */
    public static Collection getCollection(Object value) {
        // Returned itself, not copied. The Map case is a live view of the entries.
        if (value instanceof Collection) {
            return (Collection) value;
        }
        if (value instanceof Map) {
            return ((Map) value).entrySet();
        }
        if (value instanceof Iterable) {
            // An Iterable that is not a Collection is copied eagerly, so it must be finite.
            List list = new ArrayList();
            for (Object element : (Iterable) value) {
                list.add(element);
            }
            return list;
        }
        if (value instanceof Class) {
            Class c = (Class) value;
            if (c.isEnum()) {
                return Arrays.asList((Object[]) DataConvert.getEnumValues(c));
            }
            // Covers the primitive boolean class as well as Boolean.
            if (c == boolean.class || c == Boolean.class) {
                return Arrays.asList(Boolean.TRUE, Boolean.FALSE);
            }
            return null;
        }
        if (value != null && value.getClass().isArray()) {
            return asList(value);
        }
        return null;
    }

    /**
     * Maps each element; the result keeps the element order. The mapper's result type is not checked
     * against the list's element type.
     */
    public static <T, R, E extends Exception> List<R> map(Collection<T> c, Mapper<? super T, ?, E> mapper) throws E {
        List<R> result = new ArrayList<R>(c.size());
        for (T t : c) {
            // The cast is unchecked, so a mapper returning the wrong type fails only later, where
            // an element is read as R.
            result.add((R) mapper.map(t));
        }
        return result;
    }

    /**
     * Maps each element of a set; equal results are merged.
     */
    public static <T, R, E extends Exception> Set<R> map(Set<T> c, Mapper<? super T, ?, E> mapper) throws E {
        // Overloads are picked by static type, so a Set passed as a Collection gets the list
        // version. Results keep first-seen order: {1, 2, 3} mapped by x % 2 gives {1, 0}.
        Set<R> result = new LinkedHashSet<R>();
        for (T t : c) {
            result.add((R) mapper.map(t));
        }
        return result;
    }

    /**
     * Maps each element into a list, also for a set (the results may repeat). A checked exception
     * of the mapper is rethrown unchecked.
     */
    public static <T, R> List<R> mapToList(Collection<T> c, Mapper<? super T, ?, ?> mapper) {
        List<R> result = new ArrayList<R>(c.size());
        try {
            for (T t : c) {
                result.add((R) mapper.map(t));
            }
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
        return result;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * The first element that matches, or null (also for a null collection, as ToJava passes one).
     */
    public static <T> T findFirst(Iterable<T> c, Predicate<? super T> predicate) {
        // A null element that matches cannot be told apart from no match.
        if (c == null) {
            return null;
        }
        for (T t : c) {
            if (predicate.test(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Whether every element matches; true for an empty collection.
     */
    public static <T> boolean all(Iterable<T> c, Predicate<? super T> predicate) {
        // Unlike findFirst, a null collection throws NullPointerException.
        for (T t : c) {
            if (!predicate.test(t)) {
                return false;
            }
        }
        return true;
    }

    public static <T> List<T> filter(Iterable<T> c, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<T>();
        for (T t : c) {
            if (predicate.test(t)) {
                result.add(t);
            }
        }
        return result;
    }

    public static boolean contains(Object[] array, Object value) {
        // Objects.equals lets a null value match a null element.
        for (Object element : array) {
            if (Objects.equals(element, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The elements of any array, primitive arrays included, as a list.
     */
    public static List asList(Object array) {
        // Any reference array, String[] included, is wrapped, not copied. The list is fixed-size
        // and set writes through to the array. Primitive arrays are copied into a modifiable list
        // of boxed values. A non-array makes Array.getLength throw IllegalArgumentException.
        if (array instanceof Object[]) {
            return Arrays.asList((Object[]) array);
        }
        int n = Array.getLength(array);
        List list = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    public static <T> Set<T> asSet(T... values) {
        // Duplicates are dropped, keeping the first occurrence; a null array throws
        // NullPointerException.
        return new LinkedHashSet<T>(Arrays.asList(values));
    }

    /**
     * Joins the arrays in order; null arrays are skipped.
     */
    public static Object[] union(Object[]... arrays) {
        List<Object> list = new ArrayList<Object>();
        for (Object[] array : arrays) {
            if (array != null) {
                // Null arrays are skipped, but null elements inside an array are kept.
                list.addAll(Arrays.asList(array));
            }
        }
        // The result is always an Object[], whatever the component types of the inputs.
        return list.toArray();
    }

    /**
     * Whether the two collections share an element (null counts as an element).
     */
    public static boolean isIntersectant(Collection<?> c1, Collection<?> c2) {
        // Cost is one c2.contains per element of c1, so pass the hashed collection as c2.
        for (Object obj : c1) {
            if (c2.contains(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A read-only set view of a collection whose elements are already distinct; changes to the
     * collection show through.
     */
    public static <T> Set<T> unmodifiableSet(final Collection<T> c) {
        return new AbstractSet<T>() {
            @Override
            public Iterator<T> iterator() {
                // Wrapping makes the iterator's remove throw, so the view stays read-only.
                return Collections.unmodifiableCollection(c).iterator();
            }

            @Override
            public int size() {
                // size trusts c; duplicates in c would make it disagree with the distinct
                // elements.
                return c.size();
            }
        };
    }

    public static <T> Iterator<T> emptyIterator() {
        return Collections.emptyIterator();
    }

    /**
     * Wraps an iterator for use in a for-each loop; it can be iterated only once.
     */
    public static <T> Iterable<T> toIterable(final Iterator<T> iterator) {
        // Every call returns the same iterator, so a second loop over the result sees nothing
        // left.
        return () -> iterator;
    }

    /**
     * Sorts beans of the given type by one property, nulls first (last when descending).
     */
    public static void sortByField(List list, Class type, String field, final boolean desc) throws Exception {
        final PropertyInfo property = BeanUtils.getProperty(type, field);
        list.sort((o1, o2) -> {
            try {
                Object v1 = property.get(o1);
                Object v2 = property.get(o2);
                int result;
                if (v1 == null || v2 == null) {
                    // Nulls sort before any value and the whole result is negated for desc. So [3,
                    // null, 1] gives [null, 1, 3] ascending and [3, 1, null] descending. List.sort
                    // is stable, so equal values keep their order.
                    result = v1 == null ? (v2 == null ? 0 : -1) : 1;
                } else {
                    result = DataConvert.compare(v1, v2);
                }
                return desc ? -result : result;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return 0;
            }
        });
    }

    /**
     * Splits the elements into rows of col elements; the last row may be shorter. A value that
     * cannot be iterated gives null.
     */
    public static List<List<Object>> asTable(Object value, int col) {
        Iterator iterator = getIterator(value);
        if (iterator == null) {
            return null;
        }
        List<List<Object>> table = new ArrayList<List<Object>>();
        List<Object> row = null;
        while (iterator.hasNext()) {
            // A new row starts when the current one is full, so five elements with col 2 give [[a,
            // b], [c, d], [e]]. With col 0 everything lands in one row, and a negative col makes
            // the ArrayList constructor throw. An empty source gives an empty table, not null.
            if (row == null || row.size() == col) {
                row = new ArrayList<Object>(col);
                table.add(row);
            }
            row.add(iterator.next());
        }
        return table;
    }

    public static <T, R> R[] toArray(Collection<T> c, Class<R> type, Function<? super T, ? extends R> fn) {
        // type must be a reference class. For a primitive class, Array.newInstance makes a
        // primitive array and this cast fails with ClassCastException.
        R[] array = (R[]) Array.newInstance(type, c.size());
        int i = 0;
        for (T t : c) {
            array[i++] = fn.apply(t);
        }
        return array;
    }
}
