package net.galnenia.commons.util;

/**
 * Receives each class found by the class-path scan of the system config.
 */
@FunctionalInterface
public interface ClassResolver {

    /**
     * Declared to throw any exception, so implementations need not wrap checked ones.
     */
    void resolve(Class<?> c) throws Exception;
}
