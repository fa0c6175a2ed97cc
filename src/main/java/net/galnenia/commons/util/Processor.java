package net.galnenia.commons.util;

/**
 * Handles one object at a time, for example each child element of a node.
 */
public interface Processor<T> {

    /**
     * Called once per object. It may throw checked exceptions.
     */
    void process(T obj) throws Exception;
}
