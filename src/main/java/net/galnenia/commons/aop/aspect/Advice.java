package net.galnenia.commons.aop.aspect;

/**
 * Marker of every advice. A hook that returns {@link #EMPTY} makes the advised method return its
 * default value at once.
 */
public interface Advice {

    /** Result meaning "stop and return the default value". */
    Object EMPTY = new Object();
}
