/*
 * Reads the common display properties of any Propertied for a given model, each by a fixed name
 * passed to getProperty, so a Cell value is worked out for that model. Text properties go through
 * StringUtils.toString and flags through DataConvert, while sizes and colours come back raw for
 * the caller to interpret.
 */
package net.galnenia.crud.view;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;

/**
 * Reads the common display properties of a {@link Propertied}: visibility, size, font, colours and
 * css class.
 */
public final class PropertyUtils {

    /**
     * Properties whose text values are words of the current language.
     */
    private static final Set<String> LANGUAGE_ATTRIBUTES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("title", "text", "alt", "placeholder")));

    /**
     * Only static methods, so no instances are made.
     */
    private PropertyUtils() {
    }

    /**
     * The same unmodifiable set is returned each time, so callers cannot add names to it.
     */
    public static Set<String> getLanguageAttributes() {
        return LANGUAGE_ATTRIBUTES;
    }

    public static boolean isHidden(Propertied<?> pd, Object model) throws Exception {
        // Unlike isBold and its neighbours, this converts directly and returns a primitive, so the
        // caller cannot tell an unset property from false.
        return DataConvert.toBoolean(pd.getProperty(model, "hidden"));
    }

    /**
     * A number (pixels) or a css size.
     */
    public static Object getWidth(Propertied<?> pd, Object model) throws Exception {
        return pd.getProperty(model, "width");
    }

    public static Object getHeight(Propertied<?> pd, Object model) throws Exception {
        return pd.getProperty(model, "height");
    }

    /**
     * Used for text-like properties.
     */
    public static String getFontName(Propertied<?> pd, Object model) throws Exception {
        return StringUtils.toString(pd.getProperty(model, "fontName"));
    }

    public static Object getFontSize(Propertied<?> pd, Object model) throws Exception {
        return pd.getProperty(model, "fontSize");
    }

    /**
     * A java.awt.Color or a css colour.
     */
    public static Object getColor(Propertied<?> pd, Object model) throws Exception {
        return pd.getProperty(model, "color");
    }

    public static Object getBackgroundColor(Propertied<?> pd, Object model) throws Exception {
        return pd.getProperty(model, "backgroundColor");
    }

    /**
     * Returns null when the property is not set, so the caller can keep its own default rather
     * than forcing false.
     */
    public static Boolean isBold(Propertied<?> pd, Object model) throws Exception {
        return toBoolean(pd.getProperty(model, "bold"));
    }

    public static Boolean isItalic(Propertied<?> pd, Object model) throws Exception {
        return toBoolean(pd.getProperty(model, "italic"));
    }

    public static Boolean isUnderline(Propertied<?> pd, Object model) throws Exception {
        // The property key is "underLine" with a capital L; it must be set under exactly that
        // name.
        return toBoolean(pd.getProperty(model, "underLine"));
    }

    /**
     * The css class.
     */
    public static String getClass(Propertied<?> pd, Object model) throws Exception {
        return StringUtils.toString(pd.getProperty(model, "class"));
    }

    /**
     * Keeps null as null; any other value goes through DataConvert.toBoolean.
     */
    private static Boolean toBoolean(Object value) {
        return value == null ? null : DataConvert.toBoolean(value);
    }
}
