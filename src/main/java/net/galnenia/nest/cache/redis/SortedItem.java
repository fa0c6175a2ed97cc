package net.galnenia.nest.cache.redis;

/**
 * A member of a sorted set with its score.
 */
public class SortedItem<T> {

    private final T value;
    private final float score;

    /**
     * Both fields are final, so an item cannot change after it is constructed.
     */
    public SortedItem(T value, float score) {
        this.value = value;
        this.score = score;
    }

    public T getValue() {
        return value;
    }

    public float getScore() {
        return score;
    }
}
