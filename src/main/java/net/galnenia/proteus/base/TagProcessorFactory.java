package net.galnenia.proteus.base;

import net.galnenia.proteus.BaseTemplateParser;

/**
 * Chooses the processor class for a tag while it is parsed; null when it does not handle the tag.
 */
public interface TagProcessorFactory {
    /**
     * A returned class needs a no-argument constructor, which createProcessor calls.
     */
    Class<? extends TagProcessor> getProcessor(TagInfo taginfo, BaseTemplateParser.Context context);
}
