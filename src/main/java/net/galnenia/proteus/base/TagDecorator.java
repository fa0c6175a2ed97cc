package net.galnenia.proteus.base;

import net.galnenia.proteus.TemplateContext;

/**
 * Changes a tag's worked-out attribute values just before the tag is written.
 */
public interface TagDecorator {
    /**
     * Runs in order on every run before the start tag is built, so changes to tagInfo are written.
     */
    void decorate(TagInfo tagInfo, TagProcessor tagProcessor, TemplateContext context) throws Exception;
}
