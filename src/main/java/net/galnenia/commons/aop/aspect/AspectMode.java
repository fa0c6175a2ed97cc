package net.galnenia.commons.aop.aspect;

/**
 * How an aspect is applied to a bean.
 */
public enum AspectMode {
    /**
     * The bean is built from an advised subclass when it is loaded.
     */
    INHERIT,

    /**
     * The built bean is wrapped in a proxy that delegates to it.
     */
    PROXY;
}
