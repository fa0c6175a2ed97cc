/*
 * Reports whether a template element stands for a value.
 */
package net.galnenia.proteus;

public interface ValueElement {
    boolean isValue();
}
