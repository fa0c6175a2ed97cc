package net.galnenia.commons.util;

/**
 * Gives the value that stands in for an object when DataConvert converts it or prints it, such
 * as the key of a persistent entity. Registered with DataConvert.addValueProvider.
 */
public interface ValueProvider {

    /**
     * Whether this provider handles the object (the name is spelled as its implementations
     * override it).
     */
    boolean accpet(Object obj);

    /**
     * Meant for objects that accpet returned true for; the result stands in for the object.
     */
    Object getValue(Object obj) throws Exception;
}
