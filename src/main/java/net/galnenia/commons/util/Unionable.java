package net.galnenia.commons.util;

/**
 * An object that can be merged with another of its kind; union returns the merged object, which may
 * be this one.
 */
public interface Unionable<T> {

    /**
     * Callers should use the result rather than this, since a new object may come back.
     */
    T union(T another);
}
