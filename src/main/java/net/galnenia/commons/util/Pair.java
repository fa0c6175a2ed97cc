package net.galnenia.commons.util;

import java.io.Serializable;

/**
 * An immutable key and value. Serializable, as it is sent inside cache messages.
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 3190428473468561312L;

    /**
     * The key and value must be Serializable themselves for a Pair to serialize.
     */
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
