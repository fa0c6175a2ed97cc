package net.galnenia.proteus.base;

/**
 * Rewrites a tag once it is complete, e.g. its body; returns true when it changed the tag.
 */
public interface LazyTagTransformer {
    boolean transform(TagElement tagElement);
}
