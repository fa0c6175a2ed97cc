package net.galnenia.proteus.base;

/**
 * Script that declares an object under the given variable name.
 */
@FunctionalInterface
public interface JavaScript {
    String getScript(String name) throws Exception;
}
