/*
 * Builds a processor for a named template within a container.
 */
package net.galnenia.proteus;

public interface TemplateMaker {
    TemplateProcessor make(Template template,String name,TemplateContainer container) throws Exception;
}
