/*
 * Turns template text into a flat ElementList of text and parsed elements, scanning one character
 * at a time and trying the element parsers in registration order at each position. Text between
 * matches is kept as StringElements stamped with their starting line. For a match, parseElement
 * walks forward to the end mark, recursing into elements that can be nested when the current one
 * is nestable. It then hands the element text to its parser with the shared Context holding that
 * element's nested elements. Line numbers come from a table of line-start offsets built once per
 * parse.
 */
package net.galnenia.proteus;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.IOUtils;

/**
 * Splits template text into elements with a list of element parsers; the first parser whose
 * start mark matches wins, and text between elements becomes StringElements. Inside a nestable
 * element, elements that can be nested are parsed first, so an end mark inside them does not end
 * the outer element. An element that never ends is an error at the line where it starts.
 */
public class BaseTemplateParser implements TemplateParser {
    /**
     * Order of registration is match priority: the first parser whose start mark matches at a
     * position takes it.
     */
    private final List<AbstractElementParser> parsers = new ArrayList<AbstractElementParser>();

    /**
     * Parse state shared by the element parsers: the element list being built, the elements nested
     * in the element being parsed, and named values parsers keep between elements.
     */
    public static class Context {
        private final TemplateContext templateContext;
        private final Map<String, Object> values = new HashMap<String, Object>();
        private final ElementList elements = new ElementList();
        /**
         * Not final because parseElement puts each element's own nested list here only while that
         * element's parser runs, then puts the outer list back.
         */
        private List<NestedElement> nestedElements = new ArrayList<NestedElement>();

        public Context(TemplateContext templateContext) {
            this.templateContext = templateContext;
        }

        public TemplateContext getTemplateContext() {
            return templateContext;
        }

        public Object get(String name) {
            return values.get(name);
        }

        public void set(String name, Object value) {
            values.put(name, value);
        }

        public ElementList getElements() {
            return elements;
        }

        public List<NestedElement> getNestedElements() {
            return nestedElements;
        }

        /**
         * Rebuilds element text as text pieces with the nested elements in their places: a
         * StringElement when nothing is nested, otherwise an ElementList.
         */
        public static TemplateElement make(String s, List<NestedElement> nestedElements) {
            // Nested offsets are relative to s and are used in list order, so they must ascend
            // without overlap; for s "a{x}b" with one nested element at 1 to 4 the result is "a",
            // the element, "b".
            if (nestedElements == null || nestedElements.isEmpty()) {
                return new StringElement(s);
            }
            ElementList list = new ElementList();
            int pos = 0;
            for (NestedElement nested : nestedElements) {
                // Skips empty text pieces, as when a nested element starts at 0 or follows another
                // with no gap.
                if (nested.getStart() > pos) {
                    list.add(new StringElement(s.substring(pos, nested.getStart())));
                }
                list.add(nested.getElement());
                pos = nested.getEnd();
            }
            if (pos < s.length()) {
                list.add(new StringElement(s.substring(pos)));
            }
            return list;
        }
    }

    /**
     * An element found inside another one, with its place in the outer element's text.
     */
    public static class NestedElement {
        private final TemplateElement element;
        private final int start;
        private final int end;

        public NestedElement(TemplateElement element, int start, int end) {
            this.element = element;
            this.start = start;
            this.end = end;
        }

        public TemplateElement getElement() {
            return element;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    public void addElementParser(AbstractElementParser parser) {
        parsers.add(parser);
    }

    @Override
    public Template parse(Reader reader, TemplateContext templateContext, TemplateLoader loader) throws IOException, TemplateException {
        // The whole template is read into one string; every position below is an index into it.
        String text = IOUtils.readerToString(reader);
        Context context = new Context(templateContext);
        int[] lines = lineStarts(text);
        int pos = 0;
        int textStart = 0;
        int n = text.length();
        while (pos < n) {
            AbstractElementParser parser = null;
            String startTag = null;
            for (AbstractElementParser p : parsers) {
                // The startsWith test is a quick filter; matchStartTag sees the text from here on
                // and gives the start mark actually matched, or null to let later parsers try.
                if (text.startsWith(p.getStartTag(), pos) && (startTag = p.matchStartTag(text.substring(pos), context)) != null) {
                    parser = p;
                    break;
                }
            }
            // No element starts here, so the character stays in the pending text that runs from
            // textStart.
            if (parser == null) {
                pos++;
                continue;
            }
            if (pos > textStart) {
                addText(context, text.substring(textStart, pos), line(lines, textStart));
            }
            // Index 0 holds the element, which may be null, and index 1 holds the position just
            // past its end mark.
            Object[] result = parseElement(text, pos, parser, startTag, context, lines);
            TemplateElement element = (TemplateElement) result[0];
            // A null element still consumes its text; it just adds nothing to the list.
            if (element != null) {
                context.getElements().add(element);
            }
            pos = (Integer) result[1];
            textStart = pos;
        }
        // Text after the last element, or the whole template when nothing matched.
        if (n > textStart) {
            addText(context, text.substring(textStart), line(lines, textStart));
        }
        return new Template(context.getElements());
    }

    private static void addText(Context context, String s, int line) {
        StringElement element = new StringElement(s);
        element.setLine(line);
        context.getElements().add(element);
    }

    /**
     * Parses the element starting at pos; gives the element and the position after it.
     */
    private Object[] parseElement(String text, int pos, AbstractElementParser parser, String startTag, Context context, int[] lines)
            throws TemplateException {
        int n = text.length();
        // The end mark is searched for only after the start mark, so the two cannot overlap.
        int j = pos + startTag.length();
        List<NestedElement> nestedElements = new ArrayList<NestedElement>();
        String endTag = null;
        String end = parser.getEndTag();
        while (j < n) {
            // Nested starts are tried before the end mark at each position, and j jumps past a
            // nested element, so an end mark inside it is never seen here.
            if (parser.isNestable()) {
                AbstractElementParser nestedParser = null;
                String nestedStart = null;
                for (AbstractElementParser p : parsers) {
                    if (p.isBeNestable() && text.startsWith(p.getStartTag(), j)
                            && (nestedStart = p.matchStartTag(text.substring(j), context)) != null) {
                        nestedParser = p;
                        break;
                    }
                }
                if (nestedParser != null) {
                    Object[] result = parseElement(text, j, nestedParser, nestedStart, context, lines);
                    int e = (Integer) result[1];
                    if (result[0] != null) {
                        // Offsets are relative to pos because the text given to parser.parse below
                        // starts at pos, matching what Context.make expects.
                        nestedElements.add(new NestedElement((TemplateElement) result[0], j - pos, e - pos));
                    }
                    j = e;
                    continue;
                }
            }
            // matchEndTag gets the end mark followed by the element text read so far and returns
            // the end mark to use, or null to keep scanning.
            if (text.startsWith(end, j) && (endTag = parser.matchEndTag(end + text.substring(pos, j), context)) != null) {
                break;
            }
            j++;
        }
        int line = line(lines, pos);
        // Reaching the end of the text without a matched end mark; the reported line is where the
        // element starts.
        if (endTag == null) {
            throw new LineTemplateException("\"" + startTag + "\" is not closed", line);
        }
        int e = j + endTag.length();
        List<NestedElement> outer = context.nestedElements;
        // The finally block puts the outer list back even when the parser throws, so a failure
        // here does not leave the wrong nested list in the shared context.
        context.nestedElements = nestedElements;
        TemplateElement element;
        try {
            element = parser.parse(text.substring(pos, e), context);
        } finally {
            context.nestedElements = outer;
        }
        // A line of 0 means the element parser set none, so the start line of the element is used.
        if (element != null && element.getLine() == 0) {
            element.setLine(line);
        }
        return new Object[] {element, e};
    }

    /**
     * Entry i is the offset where line i + 1 starts; entry 0 is always 0, so the array is sorted
     * and never empty.
     */
    private static int[] lineStarts(String text) {
        List<Integer> starts = new ArrayList<Integer>();
        starts.add(0);
        for (int i = 0, n = text.length(); i < n; i++) {
            if (text.charAt(i) == '\n') {
                starts.add(i + 1);
            }
        }
        int[] lines = new int[starts.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = starts.get(i);
        }
        return lines;
    }

    /**
     * The 1-based line of a position.
     */
    private static int line(int[] lines, int pos) {
        int index = Arrays.binarySearch(lines, pos);
        return index >= 0 ? index + 1 : -index - 1;
    }
}
