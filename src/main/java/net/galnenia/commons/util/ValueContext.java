package net.galnenia.commons.util;

/**
 * A source of named values, such as a request's parameters, a template's variables or a set of
 * constants.
 */
public abstract class ValueContext {

    /**
     * The result is cast unchecked to what the caller expects, so a wrong type fails at the
     * caller.
     */
    public abstract <T> T get(String name);
}
