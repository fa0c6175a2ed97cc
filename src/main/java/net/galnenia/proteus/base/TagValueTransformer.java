package net.galnenia.proteus.base;

/**
 * Turns the value bound to a tag into what the tag writes instead, e.g. the HTML of a component or
 * a JavaScript; null when it does not handle the value.
 */
public interface TagValueTransformer {
    /**
     * transformValue stops at the first transformer that returns something other than null.
     */
    Object transform(Object value, String expression, TagProcessor tagProcessor) throws Exception;
}
