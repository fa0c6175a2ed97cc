package net.galnenia.proteus;

/**
 * Recognises one kind of element in template text: its start and end marks, whether other
 * elements may sit inside it, and how its text becomes an element. BaseTemplateParser asks a
 * parser only where the text starts with getStartTag() or getEndTag().
 */
public abstract class AbstractElementParser {
    protected abstract String getStartTag();

    protected abstract String getEndTag();

    /**
     * s is the template text from the current position on. Returns the start mark found there,
     * or null when no element of this kind starts there.
     */
    public String matchStartTag(String s, BaseTemplateParser.Context context) {
        // The caller has already checked startsWith(getStartTag()), so an override only adds
        // conditions. The length of the mark it returns decides where the scan for the end starts.
        String start = getStartTag();
        return s.startsWith(start) ? start : null;
    }

    /**
     * s is the candidate end mark followed by the element text read so far (start mark
     * included), so a parser can look at what it has read, e.g. for open quotes. Returns the end
     * mark, or null when the element does not end here.
     */
    public String matchEndTag(String s, BaseTemplateParser.Context context) {
        // The default ignores the text read so far. The length of the returned mark decides where
        // the element ends.
        String end = getEndTag();
        return s.startsWith(end) ? end : null;
    }

    /**
     * Makes the element from its whole text, marks included; the elements found inside it are in
     * context.getNestedElements(). Null adds nothing.
     */
    public abstract TemplateElement parse(String s, BaseTemplateParser.Context context) throws TemplateException;

    /**
     * Whether other elements can sit inside this one.
     */
    public boolean isNestable() {
        // When true, nestable elements are looked for first while scanning for this element's end
        // mark.
        return false;
    }

    /**
     * Whether this element can sit inside a nestable one.
     */
    protected boolean isBeNestable() {
        // Only checked inside a nestable element; matching at the top level ignores it.
        return false;
    }
}
