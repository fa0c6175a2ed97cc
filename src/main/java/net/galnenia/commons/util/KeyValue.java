package net.galnenia.commons.util;

/**
 * A named value: a string key with a value that can be replaced.
 *
 * @param <T> the value type
 */
public class KeyValue<T> {

    private final String key;
    private T value;

    /**
     * There is no equals or hashCode. Two instances with the same key and value are different in
     * sets and maps.
     */
    public KeyValue(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
