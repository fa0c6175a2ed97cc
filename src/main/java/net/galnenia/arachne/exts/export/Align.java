/*
 * Horizontal cell alignment; getCellStyle maps each value to a POI alignment.
 */
package net.galnenia.arachne.exts.export;

/**
 * 水平对齐
 */
public enum Align {
    left, center, right;
}
