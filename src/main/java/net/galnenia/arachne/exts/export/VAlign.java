/*
 * Vertical cell alignment; getCellStyle maps middle to POI's vertical center.
 */
package net.galnenia.arachne.exts.export;

/**
 * 垂直对齐
 */
public enum VAlign {
    top, middle, bottom;
}
