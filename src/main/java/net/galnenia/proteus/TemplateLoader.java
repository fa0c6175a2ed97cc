/*
 * Loads a named template, and checks a name against a modification time.
 */
package net.galnenia.proteus;

public interface TemplateLoader {
    Template loadTemplate(String name,TemplateContext context) throws Exception;
    
    boolean check(String name,long lastModified) throws Exception;
}
