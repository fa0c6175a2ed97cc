package net.galnenia.proteus.base;

/**
 * A factory whose choice is confirmed only when the tag is complete, with its body known; a tag it
 * turns down stays plain text. It is not asked for self-closing tags.
 */
public interface LazyTagProcessorFactory extends TagProcessorFactory {
    boolean accept(TagElement tagElement);
}
