package net.galnenia.proteus.base;

/**
 * Gives the options named by a "selectable" attribute: a collection, array or map of them.
 */
public interface OptionsProvider {
    Object getOptions(String selectable) throws Exception;
}
