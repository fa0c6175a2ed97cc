package net.galnenia.nest.cache;

import java.io.Serializable;

/**
 * A change of a RedisCache, published to the other instances of the same cache. Types: 0 update,
 * 1 remove, 2 map put, 3 map remove, 4 collection add, 5 collection remove, 6 clear.
 */
public class RedisCacheMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With Java serialization, the key and value must be serializable too for the message to be
     * sent.
     */
    private final Object key;
    private final Object value;
    private final int type;

    public RedisCacheMessage(Object key, Object value, int type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
