/*
 * Renders a template into a context, optionally selected by a name.
 */
package net.galnenia.proteus;

public interface TemplateProcessor {
    void process(TemplateContext context) throws Exception;

    void process(TemplateContext context,String name) throws Exception;
}
