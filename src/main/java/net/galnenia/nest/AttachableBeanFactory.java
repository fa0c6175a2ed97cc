/*
 * Declares one callback through which a factory receives a type and bean name to attach.
 */
package net.galnenia.nest;

public interface AttachableBeanFactory
{
    void attach(Class<?> type, String name);
}
