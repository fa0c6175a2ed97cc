package net.galnenia.commons.util;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Escaping of text for HTML pages (script strings, attributes, element text) and the reverse,
 * HTML colors, and stripping of tags and scripts.
 */
public final class HtmlUtils {
    /**
     * A tag needs a letter, '/' or '!' right after '<', so a lone '<' as in "a < b" stays. A
     * comment ends at its first "-->".
     */
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|</?[a-zA-Z!][^<>]*>", Pattern.DOTALL);
    /**
     * The lazy match ends each element at its own closing tag, so the text between two scripts is
     * kept.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script\\b[^>]*>.*?</script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern STYLE = Pattern.compile("<style\\b[^>]*>.*?</style\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The plain formatting tags that escapeHtml turns back into markup.
     */
    private static final Pattern SIMPLE_TAG = Pattern.compile("&lt;(/?)(b|i|u|br|p|strong|em|sub|sup)(/?)&gt;",
            Pattern.CASE_INSENSITIVE);
    /**
     * Decimal, hex and named references. A reference without its ';' is not matched and stays as
     * written.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private HtmlUtils() {
    }

    /**
     * Escapes text for a quoted JavaScript (or JSON) string inside an HTML page: backslash and
     * control characters become escape sequences, and the quotes, '&lt;', '&gt;' and '&amp;'
     * become unicode escapes, so the result can neither end the string, nor a script element, nor an
     * attribute value.
     */
    public static String escapeString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    buffer.append("\\\\");
                    break;
                case '\n':
                    buffer.append("\\n");
                    break;
                case '\r':
                    buffer.append("\\r");
                    break;
                case '\t':
                    buffer.append("\\t");
                    break;
                case '\b':
                    buffer.append("\\b");
                    break;
                case '\f':
                    buffer.append("\\f");
                    break;
                case '"':
                case '\'':
                case '<':
                case '>':
                case '&':
                // JavaScript takes U+2028 and U+2029 as line terminators, which end a string
                // literal in older engines.
                case '\u2028':
                case '\u2029':
                    appendUnicode(buffer, c);
                    break;
                default:
                    // Other control characters get a unicode escape, e.g. char 0x1f gives the hex
                    // digits "001f".
                    if (c < ' ') {
                        appendUnicode(buffer, c);
                    } else {
                        buffer.append(c);
                    }
            }
        }
        return buffer.toString();
    }

    /**
     * Writes a backslash, 'u' and four hex digits padded with zeros on the left. A char is at most
     * 0xffff, so four digits always fit.
     */
    static void appendUnicode(StringBuilder buffer, char c) {
        buffer.append("\\u");
        String hex = Integer.toHexString(c);
        for (int i = hex.length(); i < 4; i++) {
            buffer.append('0');
        }
        buffer.append(hex);
    }

    /**
     * Escapes a tag attribute value (any object, by its toString): &amp; &lt; &gt; &quot; and '.
     */
    public static String escapeAttribute(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString();
        StringBuilder buffer = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    buffer.append("&amp;");
                    break;
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                // Both quote kinds are escaped, so the result fits attributes in single or double
                // quotes.
                case '"':
                    buffer.append("&quot;");
                    break;
                case '\'':
                    buffer.append("&#39;");
                    break;
                default:
                    buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * The reverse of escapeAttribute. It also decodes numeric character references and
     * &amp;apos; and &amp;nbsp; (as a space); other entities stay as they are.
     */
    public static String unescapeAttribute(String s) {
        // Without '&' there is nothing to decode, and the very same string is returned.
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        Matcher matcher = ENTITY.matcher(s);
        StringBuilder buffer = new StringBuilder(s.length());
        int pos = 0;
        while (matcher.find()) {
            String replacement = decodeEntity(matcher.group(1));
            // An entity that decodeEntity does not know leaves pos where it is, so its text is
            // copied along with the next unchanged stretch.
            if (replacement != null) {
                buffer.append(s, pos, matcher.start()).append(replacement);
                pos = matcher.end();
            }
        }
        return buffer.append(s, pos, s.length()).toString();
    }

    private static String decodeEntity(String name) {
        // ENTITY only lets "#" plus digits or letter names through, so a numeric name always has a
        // char at index 1.
        if (name.charAt(0) == '#') {
            try {
                int code = name.charAt(1) == 'x' || name.charAt(1) == 'X'
                        ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                // A value above the last Unicode code point is kept as written. A supplementary
                // code point becomes two chars.
                return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                // A plain space, not U+00A0.
                return " ";
            default:
                return null;
        }
    }

    /**
     * Escapes the content of a textarea element (&amp;, &lt; and &gt;), so that it cannot end the
     * element and entities are shown as typed.
     */
    public static String escapeTextAreaContent(String s) {
        if (s == null) {
            return null;
        }
        // '&' must be replaced first; done later, it would turn the '&' of "&lt;" into "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Escapes text to be shown as HTML: &amp; &lt; &gt; &quot;, spaces become &amp;nbsp; and a tab
     * four of them; then the plain formatting tags (b, i, u, br, p, strong, em, sub, sup without
     * attributes) are turned back into markup.
     */
    public static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    buffer.append("&amp;");
                    break;
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '"':
                    buffer.append("&quot;");
                    break;
                // Every space is replaced, so the browser keeps runs of spaces. Line breaks are
                // not converted.
                case ' ':
                    buffer.append("&nbsp;");
                    break;
                case '\t':
                    buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                    break;
                default:
                    buffer.append(c);
            }
        }
        // Runs on the escaped text: a typed "<b>", by now "&lt;b&gt;", becomes "<b>" again, and
        // "<br/>" keeps its slash. A tag with attributes now holds "&nbsp;" and stays escaped.
        return SIMPLE_TAG.matcher(buffer).replaceAll("<$1$2$3>");
    }

    /**
     * Gives the color as "#rrggbb".
     */
    public static String encodeColor(Color color) {
        if (color == null) {
            return null;
        }
        // The mask drops the alpha byte. %06x pads with zeros, e.g. RGB 0x00ff00 gives "#00ff00".
        return String.format("#%06x", color.getRGB() & 0xffffff);
    }

    /**
     * Reads "#rrggbb" or "#rgb" (the '#' may be left out); null for an empty string.
     */
    public static Color decodeColor(String colorString) {
        if (colorString == null) {
            return null;
        }
        String s = colorString.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (s.isEmpty()) {
            return null;
        }
        // Each digit of the short form is doubled: "f0a" becomes "ff00aa".
        if (s.length() == 3) {
            s = new String(new char[] {s.charAt(0), s.charAt(0), s.charAt(1), s.charAt(1), s.charAt(2), s.charAt(2)});
        }
        if (s.length() != 6) {
            throw new IllegalArgumentException("not an html color: " + colorString);
        }
        // A digit that is not hex makes parseInt throw NumberFormatException. The Color made from
        // an int is opaque.
        return new Color(Integer.parseInt(s, 16));
    }

    /**
     * Removes complete tags and comments, keeping the text between them.
     */
    public static String clearHtmlTag(String html) {
        if (html == null) {
            return null;
        }
        // A '<' with no '>' before the next '<' is not a tag and stays as text.
        return TAG.matcher(html).replaceAll("");
    }

    /**
     * Removes complete script elements together with their content.
     */
    public static String clearScript(String html) {
        if (html == null) {
            return null;
        }
        return SCRIPT.matcher(html).replaceAll("");
    }

    /**
     * The text of an HTML fragment: scripts, styles and tags removed, entities decoded.
     */
    public static String getPlainText(String html) {
        if (html == null) {
            return null;
        }
        // Scripts and styles go first, with their content. Stripping tags first would leave their
        // code as text. Entities are decoded last, so an escaped "&lt;b&gt;" comes out as "<b>"
        // and is not removed as a tag.
        String s = STYLE.matcher(clearScript(html)).replaceAll("");
        return unescapeAttribute(clearHtmlTag(s));
    }
}
