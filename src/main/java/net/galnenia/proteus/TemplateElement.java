/*
 * Lets a template element record the source line it came from.
 */
package net.galnenia.proteus;

public interface TemplateElement {
    int getLine();
    void setLine(int line);
}
