package net.galnenia.crud.view;

/**
 * Horizontal alignment of a column.
 */
public enum Align {
    left, center, right
}
