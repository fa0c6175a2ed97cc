package net.galnenia.proteus;

/**
 * Sets up a template context before a template runs, e.g. with extras or variables.
 */
public interface TemplateConfiger {
    /**
     * Works by changing the given context; nothing is returned.
     */
    void config(TemplateContext context);
}
