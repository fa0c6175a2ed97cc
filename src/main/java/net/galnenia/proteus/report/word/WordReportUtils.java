package net.galnenia.proteus.report.word;

import net.galnenia.proteus.TemplateContext;

/**
 * Helpers for Word reports.
 */
public final class WordReportUtils {
    private WordReportUtils() {
    }

    /**
     * The element processor for values of class c: an extra of the context set under that class,
     * one of its superclasses or one of its interfaces (the nearest wins). Null when there is none.
     */
    public static WordElementProcessor getElementProcessor(TemplateContext context, Class<?> c) {
        // All classes are tried before any interface. A processor set for a superclass beats one
        // set for an interface of c.
        for (Class<?> type = c; type != null; type = type.getSuperclass()) {
            Object processor = context.getExtra(type);
            if (processor instanceof WordElementProcessor) {
                return (WordElementProcessor) processor;
            }
        }
        for (Class<?> type = c; type != null; type = type.getSuperclass()) {
            // Only the interfaces a class declares directly are tried; their superinterfaces are
            // not searched.
            for (Class<?> i : type.getInterfaces()) {
                Object processor = context.getExtra(i);
                if (processor instanceof WordElementProcessor) {
                    return (WordElementProcessor) processor;
                }
            }
        }
        return null;
    }
}
