package net.galnenia.proteus.compile;

import net.galnenia.proteus.TemplateElement;

/**
 * Writes the Java code of one kind of template element into a compile context.
 */
public interface ElementCompiler<E extends TemplateElement> {
    void compile(E element, CompileContext context) throws Exception;
}
