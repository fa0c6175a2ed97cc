/*
 * Stores cache values on a Memcached server through a MemcachedClient. Each key is turned into a
 * string and given an optional prefix, and each value is serialized with the ObjectSerializer
 * passed to the constructor. A null value is written as NullObject.INSTANCE and read back as null,
 * so a cached null still occupies its key. Every method passes a client or serializer exception to
 * ExceptionUtils.wrapException; where a value must then be returned, getCache and getKeys return
 * null and contains returns false.
 */
package net.galnenia.nest.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.galnenia.commons.cache.AbstractCache;
import net.galnenia.commons.cache.CacheEventListener;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.NullObject;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.nest.cache.memcached.MemcachedClient;
import net.galnenia.nest.cache.memcached.MemcachedData;

/**
 * 使用Memcached实现缓冲
 */
public class MemcachedCache<K, V> extends AbstractCache<K, V> {

    /**
     * MemcachedClient
     */
    private MemcachedClient client;
    /**
     * The same serializer both writes values in set and reads them in getCache, so it must be able
     * to read what it wrote.
     */
    private ObjectSerializer serializer;
    private String prefix;
    /**
     * Default expiry used by set(K, V) and update(K, V); zero or below means the client is called
     * without an expiry argument.
     */
    private int expires;

    /**
     * 使用指定client初始化
     * @param client MemcachedClient
     * @param prefix 键前缀
     * @param expires 默认超时时间
     * @param serializer 序列化器
     */
    public MemcachedCache(MemcachedClient client, String prefix, int expires, ObjectSerializer serializer) {
        this.client = client;
        this.prefix = prefix;
        this.expires = expires;
        this.serializer = serializer;
    }

    public ObjectSerializer getSerializer() {
        return serializer;
    }

    /**
     * Builds the server key as prefix plus the key's string form; for example, prefix "user:" and
     * a key whose string form is "42" give "user:42". A null or empty prefix leaves the string
     * unchanged.
     */
    private String getMemcachedKey(K key) {
        String s = DataConvert.getValueString(key);
        if (!StringUtils.isEmpty(prefix)) {
            s = prefix + s;
        }
        return s;
    }

    /**
     * 通过键读取对象值
     * @param key 键
     * @return 缓存值
     */
    @Override
    public V getCache(K key) {
        try {
            // A null reply means a miss, and getCache returns null for that case just as for a
            // stored null, so only contains tells the two apart.
            MemcachedData data = client.get(getMemcachedKey(key));
            if (data == null) {
                return null;
            }
            byte[] bs = data.getValue();
            if (bs == null) {
                return null;
            }
            Object value = serializer.deserialize(bs);
            // NullObject is the marker that set writes in place of null, so it is mapped back to
            // null here.
            return value instanceof NullObject ? null : (V) value;
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }

    /**
     * 使用默认超时时间将数据值加入缓冲器
     * @param key 键
     * @param value 缓存值
     */
    @Override
    public void set(K key, V value) {
        set(key, value, expires);
    }

    /**
     * 将数据值加入缓冲器
     * @param key 键
     * @param value 缓存值
     * @param expires int 超时时间
     */
    @Override
    public void set(K key, V value, int expires) {
        try {
            String memcachedKey = getMemcachedKey(key);
            // Serializing NullObject.INSTANCE instead of null keeps a null value on the server, so
            // contains reports the key as present.
            byte[] bs = serializer.serialize(value == null ? NullObject.INSTANCE : value);
            // When expires is zero or below, the two-argument client.set is used; otherwise the
            // extra argument 0 is passed along with expires.
            if (expires <= 0) {
                client.set(memcachedKey, bs);
            } else {
                client.set(memcachedKey, bs, 0, expires);
            }
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
    }

    /**
     * 更新键所对应的缓冲值
     * @param key 要更新的键值
     * @param value 缓存项的值
     * 使用默认超时时间更新数据值
     */
    @Override
    public void update(K key, V value) {
        update(key, value, expires);
    }

    /**
     * 更新键所对应的缓冲值
     * @param key 要更新的键值
     * @param value 缓存项的值
     * @param expires int 超时时间
     */
    @Override
    public void update(K key, V value, int expires) {
        // Delegates to set, so the value is written whether or not the key already exists.
        try {
            set(key, value, expires);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
    }

    /**
     * 移除缓冲项
     * @param key 要移除的键值
     */
    @Override
    public void remove(K key) {
        try {
            client.delete(getMemcachedKey(key));
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
    }

    @Override
    public boolean contains(K key) {
        try {
            // Checks the prefixed key; a key holding a cached null counts as present because of
            // the NullObject marker.
            return client.keyExists(getMemcachedKey(key));
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return false;
        }
    }

    /**
     * 获取缓存管理器所有缓存项的键
     * @return 键集
     */
    @Override
    public Collection<K> getKeys() {
        try {
            List<K> result = new ArrayList<K>();
            // Keeps only server keys that start with the prefix and strips it; with prefix
            // "user:", "user:42" yields "42" and "order:7" is skipped. With an empty prefix every
            // key is returned unchanged, as a String cast to K.
            for (String key : client.getKeys()) {
                if (!StringUtils.isEmpty(prefix)) {
                    if (!key.startsWith(prefix)) {
                        continue;
                    }
                }
                if (!StringUtils.isEmpty(prefix)) {
                    key = key.substring(prefix.length());
                }
                result.add((K) key);
            }
            return result;
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }

    @Override
    public void addListener(CacheEventListener lisenter) {
    }
}
