package net.galnenia.commons.util;

/**
 * Creates an object; a loader that meets a factory uses the object it creates in its place.
 */
public interface ObjectFactory<T> {

    /**
     * Called by the loader that meets the factory. It may throw checked exceptions.
     */
    T create() throws Exception;
}
