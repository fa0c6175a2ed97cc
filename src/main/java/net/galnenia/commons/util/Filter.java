package net.galnenia.commons.util;

/**
 * Decides whether an object is taken.
 */
public interface Filter<T> {

    /**
     * True takes the object. It may throw checked exceptions.
     */
    boolean accept(T obj) throws Exception;
}
