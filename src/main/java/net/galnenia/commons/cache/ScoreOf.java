package net.galnenia.commons.cache;

/**
 * Gives the score that orders an element in a sorted set held by a cache; lower scores come first.
 */
public interface ScoreOf<E> {

    /**
     * Equal scores make two elements compare as equal.
     */
    float scoreOf(E e);
}
