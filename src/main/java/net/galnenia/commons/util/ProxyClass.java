package net.galnenia.commons.util;

/**
 * Marks a generated proxy class; its superclass is the proxied class.
 */
public interface ProxyClass {
}
