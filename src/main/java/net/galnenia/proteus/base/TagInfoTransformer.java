package net.galnenia.proteus.base;

import net.galnenia.proteus.TemplateContext;

/**
 * Rewrites a tag while it is parsed; returns true when it changed the tag.
 */
public interface TagInfoTransformer {
    /**
     * Changes through setAttribute, removeAttribute or setInnerHtml also mark the tag as
     * transformed.
     */
    boolean transform(TagInfo tagInfo, TemplateContext templateContext);
}
