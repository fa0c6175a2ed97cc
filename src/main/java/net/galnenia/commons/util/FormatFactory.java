package net.galnenia.commons.util;

import java.text.Format;

/**
 * Creates a Format for values of a class from a format text; null when it has none for that class.
 */
public interface FormatFactory {

    /**
     * content is the format text the Format is built from.
     */
    Format getFormat(Class<?> c, String content);
}
