package net.galnenia.commons.util;

/**
 * Supplies an object on demand, so it can be looked up late. The type argument T is the type of
 * the object supplied.
 */
public interface Provider<T> {

    /**
     * Called when the object is needed, not when the provider is made.
     */
    T get();
}
