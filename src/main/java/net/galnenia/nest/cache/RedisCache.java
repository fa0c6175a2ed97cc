/*
 * Stores cache entries in Redis and offers Map, List, Set and SortedSet views over single Redis
 * keys. Each operation that touches Redis borrows a RedisClient through getClient, runs its
 * commands against keys built from the optional prefix and the cache key's string form, and closes
 * the client in a finally block. Values become bytes through the resolved ObjectSerializer on the
 * way in and objects on the way out. The collection views hold only their cache key (plus the
 * scoring function for the sorted set) and query Redis on every call, so they keep no data
 * locally. Once the notify flag is on, writes publish RedisCacheMessage objects on a channel named
 * after the cache, and the callback registered by addListener decodes them and dispatches on the
 * message type.
 */
package net.galnenia.nest.cache;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.cache.CacheCollectionListener;
import net.galnenia.commons.cache.CacheEventListener;
import net.galnenia.commons.cache.CacheListener;
import net.galnenia.commons.cache.CacheMapListener;
import net.galnenia.commons.cache.ScoreOf;
import net.galnenia.commons.cache.ScoreOfComparator;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.NullObject;
import net.galnenia.commons.util.Pair;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;
import net.galnenia.nest.cache.redis.RedisClient;
import net.galnenia.nest.cache.redis.RedisClientPool;
import net.galnenia.nest.cache.redis.RedisList;
import net.galnenia.nest.cache.redis.RedisMap;
import net.galnenia.nest.cache.redis.RedisSet;
import net.galnenia.nest.cache.redis.RedisSortedSet;
import net.galnenia.nest.cache.redis.SortedItem;

/**
 * K is turned into a Redis key string by getRedisKey, and V is anything the serializer accepts;
 * beyond its configuration and the notify flag, the class keeps no state between calls.
 */
public class RedisCache<K, V> implements Cache<K, V> {

    /**
     * Supplies a client for every Redis operation and the subscription used by addListener; its
     * serializer is the second choice when this cache has none of its own.
     */
    private RedisClientPool pool;
    private ObjectSerializer serializer;
    private String name;
    private String prefix;

    /**
     * Database index selected on each borrowed client; a negative value skips the select, so
     * commands run on whatever database the client is already on.
     */
    private int db;
    /**
     * Default expiry used by set(K,V) and update(K,V); only a value above zero makes a write go
     * through setEX.
     */
    private int expires;
    /**
     * Starts false and is turned on by addListener or setNotify; while it is false, sendMessage
     * publishes nothing, so writes on a cache with no listener cost no extra command.
     */
    private boolean notify;

    /**
     * The constructor leaves notify false, so nothing is published until a listener is added or
     * setNotify is called.
     */
    public RedisCache(RedisClientPool pool, String name, String prefix, int db, int expires, ObjectSerializer serializer) {
        this.pool = pool;
        this.name = name;
        this.prefix = prefix;
        this.db = db;
        this.expires = expires;
        // A null serializer is kept as null here, so getSerializer falls back to the pool
        // serializer and then the library default.
        this.serializer = serializer;
    }

    /**
     * The serializer is resolved on every toBytes and toObject call rather than cached, so when
     * this cache has none, whatever the pool reports at the moment of each call is used.
     */
    public ObjectSerializer getSerializer() {
        if (this.serializer != null)
            return this.serializer;

        ObjectSerializer serializer = pool.getSerializer();
        if (serializer != null)
            return serializer;

        return ObjectSerializers.getDefaultObjectSerializer();
    }

    public RedisClientPool getPool() {
        return pool;
    }

    /**
     * The caller owns the returned client and must close it; every caller in this class does so in
     * a finally block. The select runs on each borrow so this cache's commands reach db whatever
     * database the client was last used with.
     */
    private RedisClient getClient() throws Exception {
        RedisClient c = pool.get();

        if (db >= 0)
            c.select(db);

        return c;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getDb() {
        return db;
    }

    public int getExpires() {
        return expires;
    }

    public boolean isNotify() {
        return notify;
    }

    /**
     * Package-private, so code in this package can switch publishing on or off without registering
     * a listener.
     */
    void setNotify(boolean notify) {
        this.notify = notify;
    }

    /**
     * The key's string form comes from DataConvert and the prefix is prepended only when it is not
     * empty. With prefix "user:" and a key whose string form is "42", the Redis key is "user:42";
     * with an empty prefix it is just "42".
     */
    public String getRedisKey(K key) {
        String key0 = DataConvert.getValueString(key);
        if (!StringUtils.isEmpty(prefix))
            key0 = prefix + key0;

        return key0;
    }

    /**
     * Because a marker is written for null, a key set to null still exists in Redis: contains
     * reports true for it while getCache returns null.
     */
    public byte[] toBytes(Object data) throws IOException {
        // null is stored as a NullObject marker
        if (data == null)
            data = NullObject.INSTANCE;

        return getSerializer().serialize(data);
    }

    @SuppressWarnings("unchecked")
    public Object toObject(byte[] data) throws IOException, ClassNotFoundException {
        if (data == null)
            return null;

        try {
            Object value = getSerializer().deserialize(data);
            if (value instanceof NullObject)
                return null;

            return value;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Reads the raw bytes stored under the prefixed key and decodes them with toObject. Errors
     * from borrowing the client or from Redis go to ExceptionUtils.wrapException, and the null
     * return after it only runs if that call returns normally.
     */
    @Override
    public V getCache(K key) {
        RedisClient c = null;
        try {
            c = getClient();

            Object value = toObject(c.get(getRedisKey(key)));

            return (value instanceof NullObject) ? null : (V) value;
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        } finally {
            IOUtils.close(c);
        }
    }

    @Override
    public void set(K key, V value) {
        set(key, value, expires);
    }

    /**
     * Writes without publishing any message, unlike update, so listeners hear about updates but
     * not about plain sets.
     */
    @Override
    public void set(K key, V value, int expires) {
        RedisClient c = null;
        try {
            c = getClient();

            String key0 = getRedisKey(key);
            // With expires 300 the key is written by setEX with 300; with 0 or a negative value it
            // is written by plain set and gets no expiry from this call.
            if (expires > 0)
                c.setEX(key0, expires, toBytes(value));
            else
                c.set(key0, toBytes(value));
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        } finally {
            IOUtils.close(c);
        }
    }

    @Override
    public void update(K key, V value) {
        update(key, value, expires);
    }

    /**
     * Performs the same write as set(K,V,int) and then publishes a type 0 message carrying the new
     * value. Any exception from the write skips sendMessage, so a message is only published after
     * the value was stored.
     */
    @Override
    public void update(K key, V value, int expires) {
        RedisClient c = null;
        try {
            c = getClient();

            String key0 = getRedisKey(key);
            if (expires > 0)
                c.setEX(key0, expires, toBytes(value));
            else
                c.set(key0, toBytes(value));

            sendMessage(c, key, value, 0);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        } finally {
            IOUtils.close(c);
        }
    }

    @Override
    public void remove(K key) {
        RedisClient c = null;
        try {
            c = getClient();

            // The value is read first so the remove message can carry it. A key holding a stored
            // null or unreadable data is still deleted and announced, with a null value.
            String key0 = getRedisKey(key);
            Object value = toObject(c.get(key0));
            // A missing key and a stored null both decode to null, so existence is checked
            // separately; removing a key that is absent deletes nothing and publishes nothing.
            if (c.exists(key0)) {
                c.del(key0);
                sendMessage(c, key, value, 1);
            }
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        } finally {
            IOUtils.close(c);
        }
    }

    /**
     * Checks only that the prefixed key exists, so a key holding the null marker counts as
     * present.
     */
    @Override
    public boolean contains(K key) {
        RedisClient c = null;
        try {
            c = getClient();

            return c.exists(getRedisKey(key));
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        } finally {
            IOUtils.close(c);
        }
        return false;
    }

    /**
     * Lists keys by the pattern prefix followed by *, or calls keys() with no pattern when the
     * prefix is empty, then cuts the prefix off each result. With prefix "user:" a stored key
     * "user:42" is returned as "42".
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<K> getKeys() {
        RedisClient c = null;
        try {
            c = getClient();
            String[] keys = StringUtils.isEmpty(prefix) ? c.keys() :
                c.keys(prefix + "*");
            if (!StringUtils.isEmpty(prefix)) {
                int prefixLength = prefix.length();
                // Every key matched the prefix pattern, so dropping prefixLength characters leaves
                // the part after the prefix.
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = keys[i].substring(prefixLength);
                }
            }
            // The double cast hands back the String list as Collection<K>; whatever K is, the
            // elements are Strings at runtime, in a fixed-size list backed by the array.
            return (Collection<K>) (Collection<?>) Arrays.asList(keys);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        } finally {
            IOUtils.close(c);
        }
        return null;
    }

    /**
     * Sets notify before subscribing, so this instance publishes on later writes. The channel is a
     * fixed prefix plus the cache name, so caches sharing a name share a channel. The callback
     * decodes each payload with toObject and ignores anything that is not a RedisCacheMessage;
     * each message type reaches the listener only when it implements the matching interface, and
     * types it does not match are dropped.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addListener(CacheEventListener lisenter) {
        notify = true;
        try {
            pool.addSubscribeListener("$$cyan$$cache." + name, (channel, bs, redisSubscribe) -> {
                Object obj = toObject(bs);
                if (obj instanceof RedisCacheMessage) {
                    RedisCacheMessage msg = (RedisCacheMessage) obj;
                    switch (msg.getType()) {
                        case 0:
                            if (lisenter instanceof CacheListener)
                                ((CacheListener) lisenter).put(RedisCache.this, msg.getKey(), msg.getValue());
                            break;
                        case 1:
                            if (lisenter instanceof CacheListener)
                                ((CacheListener) lisenter).remove(RedisCache.this, msg.getKey(), msg.getValue());
                            break;
                        case 2:
                            if (lisenter instanceof CacheMapListener) {
                                // Map messages carry a Pair of field and value as their value; any
                                // other payload is skipped.
                                Object info = msg.getValue();
                                if (info instanceof Pair) {
                                    Pair p = (Pair) info;
                                    ((CacheMapListener) lisenter).mapPut(RedisCache.this, msg.getKey(), p.getKey(), p.getValue());
                                }
                            }
                            break;
                        case 3:
                            if (lisenter instanceof CacheMapListener) {
                                Object info = msg.getValue();
                                if (info instanceof Pair) {
                                    Pair p = (Pair) info;
                                    ((CacheMapListener) lisenter).mapRemove(RedisCache.this, msg.getKey(), p.getKey(), p.getValue());
                                }
                            }
                            break;
                        case 4:
                            if (lisenter instanceof CacheCollectionListener)
                                ((CacheCollectionListener) lisenter).collectionAdd(RedisCache.this, msg.getKey(), msg.getValue());
                            break;
                        case 5:
                            if (lisenter instanceof CacheCollectionListener)
                                ((CacheCollectionListener) lisenter).collectionRemove(RedisCache.this, msg.getKey(), msg.getValue());
                            break;
                        // A clear message carries no element, so one type serves maps and
                        // collections; a listener implementing both interfaces receives only
                        // mapClear.
                        case 6:
                            if (lisenter instanceof CacheMapListener)
                                ((CacheMapListener) lisenter).mapClear(RedisCache.this, msg.getKey());
                            else if (lisenter instanceof CacheCollectionListener)
                                ((CacheCollectionListener) lisenter).collectionClear(RedisCache.this, msg.getKey());
                            break;
                    }
                }
            });
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
    }

    /**
     * Shared by clear in all four views: deleting the whole Redis key empties a hash, list, set or
     * sorted set alike. A type 6 message with a null value follows the delete whether or not the
     * key existed.
     */
    private void clearMapOrCollection(K key) {
        RedisClient c = null;
        try {
            c = getClient();
            c.del(getRedisKey(key));
            sendMessage(c, key, null, 6);
        } catch (Exception e) {
            ExceptionUtils.wrapException(e);
        } finally {
            IOUtils.close(c);
        }
    }

    // type: 0 update, 1 remove, 2 map put, 3 map remove, 4 collection add, 5 collection remove, 6 clear
    private void sendMessage(RedisClient c, K key, Object value, int type) throws Exception {
        // Messages are serialized with toBytes, so they use the same serializer as stored values
        // and subscribers must be able to read RedisCacheMessage with it. The caller's client is
        // reused, so the publish shares the connection of the write it reports.
        if (notify)
            c.publish("$$cyan$$cache." + name, toBytes(new RedisCacheMessage(key, value, type)));
    }

    /**
     * A new view is created on every call and no command runs until one of its methods is used;
     * views made for the same key see the same Redis data.
     */
    @Override
    public <MK, MV> Map<MK, MV> getMap(K cacheKey) {
        return new RedisCacheMap<>(cacheKey);
    }

    @Override
    public <E> List<E> getList(K key) {
        return new RedisCacheList<>(key);
    }

    @Override
    public <E> Set<E> getSet(K key) {
        return new RedisCacheSet<>(key);
    }

    /**
     * scoreOf fixes each element's score when it is added, and the comparator built from it orders
     * the sets returned by subSet, headSet and tailSet.
     */
    @Override
    public <E> SortedSet<E> getSortedSet(K key, ScoreOf<? super E> scoreOf) {
        return new RedisCacheSortedSet<>(scoreOf, key);
    }

    /**
     * Map view over a Redis hash stored at the cache key. Field names must be Strings; values go
     * through toBytes and toObject, and each method borrows and closes its own client.
     */
    private class RedisCacheMap<MK, MV> implements Map<MK, MV> {
        private K cacheKey;

        public RedisCacheMap(K cacheKey) {
            this.cacheKey = cacheKey;
        }

        @Override
        public int size() {
            RedisClient c = null;
            try {
                c = getClient();
                return c.getMap(getRedisKey(cacheKey))
                    .len();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return 0;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Costs a full round trip through size.
         */
        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {
            // Hash fields are strings, so a non-String map key is never present.
            if (!(key instanceof String))
                return false;

            RedisClient c = null;
            try {
                c = getClient();
                return c.getMap(getRedisKey(cacheKey))
                    .exists((String) key);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * The lookup is by serialized bytes, so a value counts as present only when it serializes
         * to exactly the stored bytes; equals is not consulted.
         */
        @Override
        public boolean containsValue(Object value) {
            RedisClient c = null;
            try {
                c = getClient();
                return c.getMap(getRedisKey(cacheKey))
                    .valueExists(toBytes(value));
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * A non-String key returns null without a round trip, the same answer as a missing field
         * or a field holding the null marker.
         */
        @SuppressWarnings("unchecked")
        @Override
        public MV get(Object key) {
            if (!(key instanceof String))
                return null;

            RedisClient c = null;
            try {
                c = getClient();
                return (MV) toObject(c.getMap(getRedisKey(cacheKey))
                    .get((String) key));
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Reads the old value before overwriting so it can be returned, as Map.put expects. A
         * non-String key gets a null return and nothing is stored. The type 2 message carries a
         * Pair of the key and the new value as passed in.
         */
        @SuppressWarnings("unchecked")
        @Override
        public MV put(MK key, MV value) {
            if (!(key instanceof String))
                return null;

            RedisClient c = null;
            String key0 = (String) key;
            try {
                c = getClient();
                RedisMap redisMap = c.getMap(getRedisKey(cacheKey));
                Object value0 = toObject(redisMap.get(key0));
                redisMap.set(key0, toBytes(value));

                sendMessage(c, cacheKey, new Pair<>(key, value), 2);
                return (MV) value0;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * The field is deleted and a type 3 message published whether or not it existed; for a
         * missing field the Pair's value is null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public MV remove(Object key) {
            if (!(key instanceof String))
                return null;

            RedisClient c = null;
            String key0 = (String) key;
            try {
                c = getClient();
                RedisMap redisMap = c.getMap(getRedisKey(cacheKey));
                Object value = toObject(redisMap.get(key0));
                redisMap.del(key0);

                sendMessage(c, cacheKey, new Pair<>(key, value), 3);
                return (MV) value;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * All fields go to Redis in one mset call, then one type 2 message per entry follows,
         * carrying the original key and value objects. Keys are cast to String while building the
         * byte map, so a non-String key throws ClassCastException before mset runs and nothing is
         * written.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void putAll(Map<? extends MK, ? extends MV> m) {
            RedisClient c = null;
            try {
                c = getClient();
                RedisMap redisMap = c.getMap(getRedisKey(cacheKey));

                Map<String, byte[]> map = new HashMap<>(m.size());
                for (Entry<? extends MK, ? extends MV> e : m.entrySet())
                    map.put((String) e.getKey(), toBytes(e.getValue()));

                redisMap.mset(map);

                for (Entry<? extends MK, ? extends MV> e : m.entrySet())
                    sendMessage(c, cacheKey, new Pair(e.getKey(), e.getValue()), 2);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
            } finally {
                IOUtils.close(c);
            }
        }

        @Override
        public void clear() {
            clearMapOrCollection(cacheKey);
        }

        /**
         * Returns the field names read at call time, or an empty immutable set when keys() yields
         * null. The returned set holds no client, so changes to it never reach Redis.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Set<MK> keySet() {
            RedisClient c = null;
            try {
                c = getClient();
                String[] keys = c.getMap(getRedisKey(cacheKey))
                    .keys();

                if (keys == null)
                    return Collections.emptySet();

                return (Set<MK>) CollectionUtils.asSet(keys);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Each stored value is decoded through toObject, so values stored as null or unreadable
         * appear as null entries.
         */
        @Override
        public Collection<MV> values() {
            RedisClient c = null;
            try {
                c = getClient();
                List<byte[]> bytes = c.getMap(getRedisKey(cacheKey))
                    .vals();

                if (bytes == null)
                    return Collections.emptyList();

                return CollectionUtils.map(
                    bytes,
                    bs -> (MV) toObject(bs));
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Decodes every field into a new HashMap and returns that map's entry set, so setValue or
         * removal on the entries changes only the copy, never the hash in Redis.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Set<Entry<MK, MV>> entrySet() {
            RedisClient c = null;
            try {
                c = getClient();
                Map<String, byte[]> map = c.getMap(getRedisKey(cacheKey))
                    .getAll();

                if (map == null)
                    return Collections.emptySet();

                Map<String, Object> map1 = new HashMap<>();
                for (Entry<String, byte[]> e : map.entrySet()) {
                    map1.put(e.getKey(), toObject(e.getValue()));
                }

                return (Set<Entry<MK, MV>>) (Set<?>) map1.entrySet();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }
    }

    /**
     * List view over a Redis list at the cache key. Positional reads and writes map to list
     * commands, while contains, indexOf, lastIndexOf and remove(Object) match elements by their
     * serialized bytes rather than by equals.
     */
    private class RedisCacheList<E> implements List<E> {
        private K key;

        public RedisCacheList(K key) {
            this.key = key;
        }

        @Override
        public int size() {
            RedisClient c = null;
            try {
                c = getClient();
                return c.getList(getRedisKey(key))
                    .len();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return 0;
            } finally {
                IOUtils.close(c);
            }
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean contains(Object o) {
            return indexOf(o) >= 0;
        }

        /**
         * Fetches the whole list with range(0, -1) and decodes it into an ArrayList, so the
         * iterator walks a snapshot: later changes in Redis are not seen, and removing through the
         * iterator changes only the snapshot.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Iterator<E> iterator() {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] list = c.getList(getRedisKey(key))
                    .range(0, -1);
                if (list == null || list.length == 0)
                    return CollectionUtils.emptyIterator();

                List<E> list0 = new ArrayList<>(list.length);
                for (byte[] bytes : list) {
                    list0.add((E) toObject(bytes));
                }

                return list0.iterator();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Decodes the whole list in order; an element stored as null or unreadable appears as
         * null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Object[] toArray() {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] list = c.getList(getRedisKey(key))
                    .range(0, -1);
                if (list == null || list.length == 0)
                    return new Object[0];

                Object[] array = new Object[list.length];
                for (int i = 0; i < list.length; i++) {
                    array[i] = toObject(list[i]);
                }
                return array;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * A too-small array is replaced by a new one of the same component type sized to the list;
         * otherwise the given array is filled from index 0 and returned.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <T> T[] toArray(T[] a) {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] list = c.getList(getRedisKey(key))
                    .range(0, -1);
                int length = list.length;
                if (list == null || length == 0)
                    return a;

                if (a.length < length)
                    a = (T[]) Array.newInstance(a.getClass()
                        .getComponentType(), length);

                for (int i = 0; i < length; i++) {
                    a[i] = (T) toObject(list[i]);
                }
                return a;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Appends at the tail with rpush and publishes a type 4 message with the element as passed
         * in. A list accepts duplicates, so true is returned whenever the commands complete.
         */
        @Override
        public boolean add(E e) {
            RedisClient c = null;
            try {
                c = getClient();
                c.getList(getRedisKey(key))
                    .rpush(new byte[][]{toBytes(e)});

                sendMessage(c, key, e, 4);

                return true;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * rem with count 1 removes only the first occurrence from the head, matched by serialized
         * bytes; the type 5 message goes out only when something was removed.
         */
        @Override
        public boolean remove(Object o) {
            RedisClient c = null;
            try {
                c = getClient();
                boolean b = c.getList(getRedisKey(key))
                        .rem(1, toBytes(o)) > 0;

                if (b)
                    sendMessage(c, key, o, 5);
                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Stops at the first element whose lpos is negative, meaning no stored element has the
         * same bytes; an empty argument returns true without any lookup.
         */
        @Override
        public boolean containsAll(Collection<?> c) {
            RedisClient c0 = null;
            try {
                c0 = getClient();
                RedisList list = c0.getList(getRedisKey(key));
                for (Object object : c) {
                    if (list.lpos(toBytes(object)) < 0)
                        return false;
                }
                return true;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        /**
         * Every element is serialized first so that one rpush appends them all in iteration order,
         * then one type 4 message per element follows. An empty collection returns false with no
         * round trip.
         */
        @Override
        public boolean addAll(Collection<? extends E> c) {
            if (c.isEmpty())
                return false;

            RedisClient c0 = null;
            try {
                c0 = getClient();
                byte[][] array = new byte[c.size()][];
                int i = 0;
                for (E e : c) {
                    array[i++] = toBytes(e);
                }
                c0.getList(getRedisKey(key))
                    .rpush(array);

                for (E e : c)
                    sendMessage(c0, key, e, 4);

                return true;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean retainAll(Collection<?> c) {
            // An empty argument empties the list, as Collection.retainAll requires.
            if (c.isEmpty()) {
                boolean b = !isEmpty();
                clear();
                return b;
            }

            RedisClient c0 = null;
            try {
                c0 = getClient();
                RedisList list = c0.getList(getRedisKey(key));
                byte[][] bytes = list.range(0, -1);
                if (bytes == null || bytes.length == 0)
                    return false;

                List<E> list0 = new ArrayList<>(bytes.length);
                for (byte[] bytes0 : bytes) {
                    list0.add((E) toObject(bytes0));
                }

                // Which elements survive is decided by equals on the decoded elements, unlike the
                // byte matching of remove and contains. When anything was dropped, the key is
                // deleted and the survivors are pushed back in their old order.
                boolean b = list0.retainAll(c);
                if (b) {
                    list.del();

                    bytes = new byte[list0.size()][];
                    int i = 0;
                    for (E e : list0) {
                        bytes[i++] = toBytes(e);
                    }
                    list.rpush(bytes);
                }
                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        /**
         * rem with count 0 removes every occurrence of each element. A failure on one element is
         * passed to ExceptionUtils.wrapException inside the loop, so if that call returns, the
         * remaining elements are still tried; the result is true if any rem removed something.
         */
        @Override
        public boolean removeAll(Collection<?> c) {
            if (c.isEmpty())
                return false;

            RedisClient c0 = null;
            try {
                c0 = getClient();
                RedisList list = c0.getList(getRedisKey(key));
                boolean b = false;
                for (Object o : c) {
                    try {
                        if (list.rem(0, toBytes(o)) > 0)
                            b = true;
                    } catch (Exception ex) {
                        ExceptionUtils.wrapException(ex);
                    }
                }
                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        @Override
        public boolean addAll(int index, Collection<? extends E> c) {
            if (c.isEmpty())
                return false;

            // An index equal to the size goes through addAll, which appends at the tail.
            if (index == size()) {
                return addAll(c);
            }

            RedisClient c0 = null;
            try {
                c0 = getClient();
                // Elements are serialized in iteration order and handed to list.add as one array
                // for insertion at index; one type 4 message per element follows.
                byte[][] array = new byte[c.size()][];
                int i = 0;
                for (E e : c) {
                    array[i++] = toBytes(e);
                }

                RedisList list = c0.getList(getRedisKey(key));
                list.add(index, array);

                for (E o : c)
                    sendMessage(c0, key, o, 4);

                return true;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return true;
            } finally {
                IOUtils.close(c0);
            }
        }

        /**
         * list.index returns null for a position with no element; the IndexOutOfBoundsException
         * raised for it is thrown inside the try, so it reaches the catch like any Redis error.
         */
        @SuppressWarnings("unchecked")
        @Override
        public E get(int index) {
            RedisClient c = null;
            try {
                c = getClient();
                RedisList list = c.getList(getRedisKey(key));
                byte[] bytes = list.index(index);
                if (bytes == null)
                    throw new IndexOutOfBoundsException(Integer.toString(index));

                return (E) toObject(bytes);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Reads the current element before list.set overwrites it so the old value can be
         * returned; this method publishes no message.
         */
        @SuppressWarnings("unchecked")
        @Override
        public E set(int index, E element) {
            RedisClient c = null;
            try {
                c = getClient();
                RedisList list = c.getList(getRedisKey(key));
                E e = (E) toObject(list.index(index));
                list.set(index, toBytes(element));
                return e;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        @Override
        public void add(int index, E element) {
            // An index equal to the size appends at the tail, the same as add(E).
            if (index == size()) {
                add(element);
            } else {
                RedisClient c = null;
                try {
                    c = getClient();
                    RedisList list = c.getList(getRedisKey(key));
                    // Any other index goes to list.add with a one-element array, followed by a
                    // type 4 message.
                    list.add(index, new byte[][]{toBytes(element)});

                    sendMessage(c, key, element, 4);
                } catch (Exception ex) {
                    ExceptionUtils.wrapException(ex);
                } finally {
                    IOUtils.close(c);
                }
            }
        }

        /**
         * Index 0 uses lpop, taking the head in one command; other indexes go through remAt. The
         * removed element is decoded before the type 5 message, so the message and the return
         * value are null when it was stored as null or unreadable.
         */
        @SuppressWarnings("unchecked")
        @Override
        public E remove(int index) {
            RedisClient c = null;
            try {
                c = getClient();
                RedisList list = c.getList(getRedisKey(key));
                E o;
                if (index == 0)
                    o = (E) toObject(list.lpop());
                else
                    o = (E) toObject(list.remAt(index));

                sendMessage(c, key, o, 5);
                return o;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * lpos finds the first match from the head, comparing serialized bytes; the -1 returned
         * after wrapException is List's usual not-found value.
         */
        @Override
        public int indexOf(Object o) {
            RedisClient c = null;
            try {
                c = getClient();
                RedisList list = c.getList(getRedisKey(key));
                return list.lpos(toBytes(o));
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return -1;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * rpos searches from the tail, so for a list holding the same bytes at 1 and 4 this
         * returns 4 while indexOf returns 1.
         */
        @Override
        public int lastIndexOf(Object o) {
            RedisClient c = null;
            try {
                c = getClient();
                RedisList list = c.getList(getRedisKey(key));
                return list.rpos(toBytes(o));
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return -1;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Like iterator, a snapshot ArrayList is built, so set, add and remove through the
         * returned ListIterator change only the copy.
         */
        @SuppressWarnings("unchecked")
        @Override
        public ListIterator<E> listIterator() {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] bytes = c.getList(getRedisKey(key))
                    .range(0, -1);
                if (bytes == null || bytes.length == 0)
                    return Collections.emptyListIterator();

                List<E> list = new ArrayList<>(bytes.length);
                for (byte[] bytes0 : bytes) {
                    list.add((E) toObject(bytes0));
                }
                return list.listIterator();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Only the slice from index to the tail is fetched and decoded, into a snapshot like
         * listIterator().
         */
        @SuppressWarnings("unchecked")
        @Override
        public ListIterator<E> listIterator(int index) {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] bytes = c.getList(getRedisKey(key))
                    .range(index, -1);
                if (bytes == null || bytes.length == 0)
                    return Collections.emptyListIterator();

                List<E> list = new ArrayList<>(bytes.length);
                for (byte[] bytes0 : bytes) {
                    list.add((E) toObject(bytes0));
                }
                return list.listIterator();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public List<E> subList(int fromIndex, int toIndex) {
            RedisClient c = null;
            try {
                c = getClient();
                // Redis treats the end of a range as inclusive, so the end is toIndex - 1. An
                // empty range is answered without a fetch, since an end of -1 means the tail. The
                // length check only catches ranges that come back too short.
                if (fromIndex == toIndex)
                    return Collections.emptyList();
                byte[][] bytes = c.getList(getRedisKey(key))
                    .range(fromIndex, toIndex - 1);
                int length = bytes == null ? 0 : bytes.length;
                // With fromIndex 2 and toIndex 5 the range is 2 to 4 and must hold 3 elements; on
                // a 4-element list only indexes 2 and 3 come back, 2 is below 3, so
                // IndexOutOfBoundsException is raised.
                if (length < toIndex - fromIndex)
                    throw new IndexOutOfBoundsException("fromIndex:" + fromIndex + " toIndex:" + toIndex);
                if (bytes == null || bytes.length == 0)
                    return Collections.emptyList();

                // The result is a new ArrayList, so changes to it do not reach the Redis list.
                List<E> list = new ArrayList<>(bytes.length);
                for (byte[] bytes0 : bytes) {
                    list.add((E) toObject(bytes0));
                }
                return list;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        @Override
        public void clear() {
            clearMapOrCollection(key);
        }
    }

    /**
     * Set view over a Redis set at the cache key. Membership is by serialized bytes, so equal
     * objects that serialize differently are stored as distinct members, and iteration follows
     * whatever order members() returns.
     */
    private class RedisCacheSet<E> implements Set<E> {
        private K key;

        public RedisCacheSet(K key) {
            this.key = key;
        }

        /**
         * Returns the member count reported by card for the prefixed key.
         */
        @Override
        public int size() {
            RedisClient c = null;
            try {
                c = getClient();
                return c.getSet(getRedisKey(key))
                    .card();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return 0;
            } finally {
                IOUtils.close(c);
            }
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        /**
         * Serializes the argument and asks Redis whether those exact bytes are a member.
         */
        @Override
        public boolean contains(Object o) {
            RedisClient c = null;
            try {
                c = getClient();
                return c.getSet(getRedisKey(key))
                    .isMember(toBytes(o));
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * members() is decoded into a new ArrayList, so the iterator walks a snapshot taken at
         * this call.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Iterator<E> iterator() {
            RedisClient c = null;
            try {
                c = getClient();

                byte[][] bytes = c.getSet(getRedisKey(key))
                    .members();
                if (bytes == null || bytes.length == 0)
                    return Collections.emptyIterator();

                List<E> list = new ArrayList<>(bytes.length);
                for (byte[] bytes0 : bytes) {
                    list.add((E) toObject(bytes0));
                }

                return list.iterator();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Decodes every member in the order members() returned them; a member stored as null or
         * unreadable appears as null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Object[] toArray() {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] bytes = c.getSet(getRedisKey(key))
                    .members();
                if (bytes == null || bytes.length == 0)
                    return new Object[0];

                Object[] array = new Object[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    array[i] = toObject(bytes[i]);
                }
                return array;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * A too-small array is replaced by a new one of the same component type sized to the set;
         * otherwise the given array is filled from index 0.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <T> T[] toArray(T[] a) {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] bytes = c.getSet(getRedisKey(key))
                    .members();
                int length = bytes.length;
                if (bytes == null || length == 0)
                    return a;

                if (a.length < length)
                    a = (T[]) Array.newInstance(a.getClass()
                        .getComponentType(), length);

                for (int i = 0; i < length; i++) {
                    a[i] = (T) toObject(bytes[i]);
                }
                return a;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * The add count is above zero only for a new member, so adding an existing element returns
         * false and publishes nothing.
         */
        @Override
        public boolean add(E e) {
            RedisClient c = null;
            try {
                c = getClient();
                boolean b = c.getSet(getRedisKey(key))
                    .add(new byte[][]{toBytes(e)}) > 0;

                if (b)
                    sendMessage(c, key, e, 4);

                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Publishes a type 5 message only when rem reports a member was actually removed.
         */
        @Override
        public boolean remove(Object o) {
            RedisClient c = null;
            try {
                c = getClient();
                boolean b = c.getSet(getRedisKey(key))
                    .rem(new byte[][]{toBytes(o)}) > 0;

                if (b)
                    sendMessage(c, key, o, 5);

                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Checks each element by its serialized bytes and stops at the first non-member; an empty
         * argument returns true.
         */
        @Override
        public boolean containsAll(Collection<?> c) {
            RedisClient c0 = null;
            try {
                c0 = getClient();
                RedisSet set = c0.getSet(getRedisKey(key));
                for (Object object : c) {
                    if (!set.isMember(toBytes(object)))
                        return false;
                }

                return true;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        /**
         * One add call carries every serialized element; the result is true when at least one was
         * new, and then a type 4 message goes out for each element of c, including any that were
         * already members.
         */
        @Override
        public boolean addAll(Collection<? extends E> c) {
            if (c.isEmpty())
                return false;

            RedisClient c0 = null;
            try {
                c0 = getClient();
                byte[][] array = new byte[c.size()][];
                int i = 0;
                for (E e : c) {
                    array[i++] = toBytes(e);
                }

                boolean b = c0.getSet(getRedisKey(key))
                    .add(array) > 0;

                if (b)
                    for (E e : c)
                        sendMessage(c0, key, e, 4);
                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean retainAll(Collection<?> c) {
            // An empty argument empties the set, as Collection.retainAll requires.
            if (c.isEmpty()) {
                boolean b = !isEmpty();
                clear();
                return b;
            }

            RedisClient c0 = null;
            try {
                c0 = getClient();
                RedisSet set = c0.getSet(getRedisKey(key));
                byte[][] bytes = set.members();
                if (bytes == null || bytes.length == 0)
                    return false;

                List<E> list0 = new ArrayList<>(bytes.length);
                for (byte[] bytes0 : bytes) {
                    list0.add((E) toObject(bytes0));
                }

                // Decoded members are filtered with equals through ArrayList.retainAll; if any
                // were dropped, the key is deleted and the remaining members are added back in one
                // call.
                boolean b = list0.retainAll(c);
                if (b) {
                    set.del();

                    bytes = new byte[list0.size()][];
                    int i = 0;
                    for (E e : list0) {
                        bytes[i++] = toBytes(e);
                    }
                    set.add(bytes);
                }
                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        /**
         * Removes all given members in one rem call; when at least one was removed, a type 5
         * message is published for each element of c.
         */
        @Override
        public boolean removeAll(Collection<?> c) {
            if (c.isEmpty())
                return false;

            RedisClient c0 = null;
            try {
                c0 = getClient();
                byte[][] bytes = new byte[c.size()][];
                int i = 0;
                for (Object object : c) {
                    bytes[i++] = toBytes(object);
                }

                boolean b = c0.getSet(getRedisKey(key))
                    .rem(bytes) > 0;
                if (b)
                    for (Object e : c)
                        sendMessage(c0, key, e, 5);
                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        @Override
        public void clear() {
            clearMapOrCollection(key);
        }
    }

    /**
     * Sorted-set view over a Redis sorted set whose scores come from scoreOf. Range queries work
     * on scores: element bounds become scores, members are fetched with rangeByScore, then ordered
     * locally by a comparator built from the same scoreOf.
     */
    private class RedisCacheSortedSet<E> implements SortedSet<E> {
        /**
         * Scores each element on add, addAll and retainAll, and turns subSet bounds into scores.
         */
        private ScoreOf<? super E> scoreOf;
        private K key;
        /**
         * Built on the first call to comparator() and reused for the life of this view.
         */
        private Comparator<? super E> comparator;

        public RedisCacheSortedSet(ScoreOf<? super E> scoreOf, K key) {
            this.scoreOf = scoreOf;
            this.key = key;
        }

        @Override
        public Comparator<? super E> comparator() {
            if (comparator == null) {
                comparator = new ScoreOfComparator<>(scoreOf);
            }
            return comparator;
        }

        // elements not below the exclusive upper bound are skipped
        @SuppressWarnings("unchecked")
        private SortedSet<E> toSet(byte[][] bytes, E remove) throws IOException, ClassNotFoundException {
            // An empty fetch yields an empty sorted set that still reports this view's comparator.
            if (bytes.length == 0)
                return new CollectionUtils.EmptySortedSet<>(comparator());

            // The TreeSet orders decoded elements by the comparator rather than by the order Redis
            // returned; when the comparator returns 0 for two elements, TreeSet keeps only the
            // first.
            SortedSet<E> set = new TreeSet<>(comparator());
            for (int i = 0; i < bytes.length; i++) {
                E e = (E) toObject(bytes[i]);
                // Entries that do not compare below the exclusive upper bound are dropped,
                // because rangeByScore includes elements scored equal to the bound.
                if (remove == null || comparator().compare(e, remove) < 0)
                    set.add(e);
            }

            return set;
        }

        /**
         * Null bounds stand for open ends, a null fromElement becoming negative infinity and a
         * null toElement positive infinity, which is how headSet and tailSet reuse this method.
         * The lower bound is inclusive: with fromElement scored 2.0, members scored 2.0 are part
         * of the result. The returned set is a new TreeSet, not a live view of Redis.
         */
        @Override
        public SortedSet<E> subSet(E fromElement, E toElement) {
            float from = fromElement == null ?
                Float.NEGATIVE_INFINITY : scoreOf.scoreOf(fromElement);
            float to = toElement == null ?
                Float.POSITIVE_INFINITY : scoreOf.scoreOf(toElement);

            RedisClient c = null;
            try {
                c = getClient();
                RedisSortedSet sorted = c.getSortedSet(getRedisKey(key));
                byte[][] bytes = sorted.rangeByScore(from, to);

                return toSet(bytes, toElement);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Passes a null lower bound, which subSet turns into negative infinity.
         */
        @Override
        public SortedSet<E> headSet(E toElement) {
            return subSet(null, toElement);
        }

        /**
         * Passes a null upper bound, so no element is dropped by toSet for being at the bound.
         */
        @Override
        public SortedSet<E> tailSet(E fromElement) {
            return subSet(fromElement, null);
        }

        /**
         * range(0, 0) returns the member with the lowest score, since Redis orders sorted sets by
         * ascending score. On an empty set, indexing the empty result throws inside the try and is
         * handled by the catch.
         */
        @SuppressWarnings("unchecked")
        @Override
        public E first() {
            RedisClient c = null;
            try {
                c = getClient();
                RedisSortedSet sorted = c.getSortedSet(getRedisKey(key));
                return (E) toObject(sorted.range(0, 0)[0]);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * range(-1, -1) returns the member with the highest score, -1 counting from the end of the
         * ascending order.
         */
        @SuppressWarnings("unchecked")
        @Override
        public E last() {
            RedisClient c = null;
            try {
                c = getClient();
                RedisSortedSet sorted = c.getSortedSet(getRedisKey(key));
                return (E) toObject(sorted.range(-1, -1)[0]);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Returns the member count reported by card for the prefixed key.
         */
        @Override
        public int size() {
            RedisClient c = null;
            try {
                c = getClient();
                return c.getSortedSet(getRedisKey(key))
                    .card();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return 0;
            } finally {
                IOUtils.close(c);
            }
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        /**
         * rank returns null for a non-member, so a non-null rank means the serialized bytes are
         * present.
         */
        @Override
        public boolean contains(Object o) {
            RedisClient c = null;
            try {
                c = getClient();
                return c.getSortedSet(getRedisKey(key))
                    .rank(toBytes(o)) != null;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Decodes all members in ascending score order into a new ArrayList, so the iterator walks
         * a snapshot.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Iterator<E> iterator() {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] bytes = c.getSortedSet(getRedisKey(key))
                    .range(0, -1);
                if (bytes == null || bytes.length == 0)
                    return CollectionUtils.emptyIterator();

                List<E> list = new ArrayList<>(bytes.length);
                for (byte[] bytes0 : bytes) {
                    list.add((E) toObject(bytes0));
                }
                return list.iterator();
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object[] toArray() {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] bytes = c.getSortedSet(getRedisKey(key))
                    .range(0, -1);
                if (bytes == null || bytes.length == 0)
                    return new Object[0];

                Object[] array = new Object[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    array[i] = toObject(bytes[i]);
                }
                return array;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T[] toArray(T[] a) {
            RedisClient c = null;
            try {
                c = getClient();
                byte[][] bytes = c.getSortedSet(getRedisKey(key))
                    .range(0, -1);
                int length = bytes.length;
                if (bytes == null || length == 0)
                    return a;

                if (a.length < length)
                    a = (T[]) Array.newInstance(a.getClass()
                        .getComponentType(), length);

                for (int i = 0; i < length; i++) {
                    a[i] = (T) toObject(bytes[i]);
                }
                return a;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * The score is computed before a client is borrowed, so an exception from scoreOf reaches
         * the caller directly rather than going through the catch. A type 4 message is published
         * only when add reports true.
         */
        @Override
        public boolean add(E e) {
            float score = scoreOf.scoreOf(e);
            RedisClient c = null;
            try {
                c = getClient();
                boolean b = c.getSortedSet(getRedisKey(key))
                    .add(toBytes(e), score);

                if (b)
                    sendMessage(c, key, e, 4);

                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Publishes a type 5 message only when rem reports a member was actually removed.
         */
        @Override
        public boolean remove(Object o) {
            RedisClient c = null;
            try {
                c = getClient();
                boolean b = c.getSortedSet(getRedisKey(key))
                    .rem(new byte[][]{toBytes(o)}) > 0;

                if (b)
                    sendMessage(c, key, o, 5);

                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c);
            }
        }

        /**
         * Stops at the first element whose rank is null, meaning its serialized bytes are not a
         * member.
         */
        @Override
        public boolean containsAll(Collection<?> c) {
            RedisClient c0 = null;
            try {
                c0 = getClient();
                RedisSortedSet sorted = c0.getSortedSet(getRedisKey(key));
                for (Object object : c) {
                    if (sorted.rank(toBytes(object)) == null)
                        return false;
                }
                return true;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        /**
         * Each element is paired with its score in a SortedItem so one add call inserts them all;
         * when the count of new members is above zero, one type 4 message goes out per element of
         * c.
         */
        @Override
        public boolean addAll(Collection<? extends E> c) {
            if (c.isEmpty())
                return false;

            RedisClient c0 = null;
            try {
                c0 = getClient();
                SortedItem<byte[]>[] items = new SortedItem[c.size()];
                int i = 0;
                for (E e : c) {
                    items[i++] = new SortedItem<>(toBytes(e), scoreOf.scoreOf(e));
                }

                boolean b = c0.getSortedSet(getRedisKey(key))
                    .add(items) > 0;

                if (b)
                    for (E e : c)
                        sendMessage(c0, key, e, 4);

                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean retainAll(Collection<?> c) {
            // An empty argument empties the set, as Collection.retainAll requires.
            if (c.isEmpty()) {
                boolean b = !isEmpty();
                clear();
                return b;
            }

            RedisClient c0 = null;
            try {
                c0 = getClient();
                RedisSortedSet sorted = c0.getSortedSet(getRedisKey(key));
                byte[][] bytes = sorted.range(0, -1);
                if (bytes == null || bytes.length == 0)
                    return false;

                List<E> list = new ArrayList<>(bytes.length);
                for (byte[] bytes0 : bytes) {
                    list.add((E) toObject(bytes0));
                }

                // Survivors are chosen by equals; if any element was dropped, the key is deleted
                // and the survivors are re-added with scores recomputed by scoreOf.
                boolean b = list.retainAll(c);

                if (b) {
                    sorted.del();

                    SortedItem<byte[]>[] items = new SortedItem[list.size()];
                    int i = 0;
                    for (E e : list) {
                        items[i++] = new SortedItem<>(toBytes(e), scoreOf.scoreOf(e));
                    }

                    sorted.add(items);
                }
                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        /**
         * Removes all given members in one rem call; when at least one was removed, a type 5
         * message is published for each element of c.
         */
        @Override
        public boolean removeAll(Collection<?> c) {
            if (c.isEmpty())
                return false;

            RedisClient c0 = null;
            try {
                c0 = getClient();
                byte[][] bytes = new byte[c.size()][];
                int i = 0;
                for (Object o : c) {
                    bytes[i++] = toBytes(o);
                }

                boolean b = c0.getSortedSet(getRedisKey(key))
                    .rem(bytes) > 0;
                if (b)
                    for (Object e : c)
                        sendMessage(c0, key, e, 5);

                return b;
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                return false;
            } finally {
                IOUtils.close(c0);
            }
        }

        /**
         * Deletes the whole sorted-set key and publishes a type 6 message through the shared
         * helper.
         */
        @Override
        public void clear() {
            clearMapOrCollection(key);
        }
    }
}
