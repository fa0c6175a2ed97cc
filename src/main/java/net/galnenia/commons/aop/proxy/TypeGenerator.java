/*
 * Maps a given Class to another Class chosen by the implementation.
 */
package net.galnenia.commons.aop.proxy;

public interface TypeGenerator
{
    public Class getType(Class type);
}
