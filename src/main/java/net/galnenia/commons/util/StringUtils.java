package net.galnenia.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: emptiness tests, joining, padding and trimming, case conversions, string
 * literal and regular expression escaping, pattern driven rewriting (match with a
 * StringMatcher) and "${name}" style templates (StringTokens).
 */
public final class StringUtils {
    /**
     * The characters that have a meaning in a regular expression outside a character class.
     */
    private static final String PATTERN_CHARS = "\\^$.|?*+()[]{}";

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Whether the string is null or holds only whitespace (characters up to ' ').
     */
    public static boolean isBlank(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                // Any char up to ' ', control characters included, counts as whitespace. Unicode
                // spaces above ' ', such as U+00A0, do not.
                if (s.charAt(i) > ' ') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null for null, else obj.toString().
     */
    public static String toString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    /**
     * An empty string for null, else obj.toString().
     */
    public static String toStringWithNullToEmpty(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * Compares two strings, taking null and the empty string as equal.
     */
    public static boolean equal(String s1, String s2) {
        // Case matters, and whitespace is not trimmed.
        return (s1 == null ? "" : s1).equals(s2 == null ? "" : s2);
    }

    /**
     * Joins the elements (by String.valueOf) with the separator.
     */
    public static String concat(Collection<?> c, String separator) {
        // A null element is written as "null". An empty collection gives an empty result.
        return concat(c, separator, new StringBuilder()).toString();
    }

    public static String concat(Object[] array, String separator) {
        return concat(array, separator, new StringBuilder()).toString();
    }

    /**
     * Appends the elements joined with the separator to the buffer and returns the buffer.
     */
    public static StringBuilder concat(Collection<?> c, String separator, StringBuilder buffer) {
        boolean first = true;
        for (Object obj : c) {
            if (!first) {
                buffer.append(separator);
            }
            first = false;
            buffer.append(obj);
        }
        return buffer;
    }

    public static StringBuilder concat(Object[] array, String separator, StringBuilder buffer) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(array[i]);
        }
        return buffer;
    }

    /**
     * Joins two strings with the separator; when one is empty the other is returned as it is,
     * e.g. ("a:1", "b:2", ";") gives "a:1;b:2" and (null, "b:2", ";") gives "b:2".
     */
    public static String concat(String s1, String s2, String separator) {
        if (isEmpty(s1)) {
            return s2;
        }
        if (isEmpty(s2)) {
            return s1;
        }
        return s1 + separator + s2;
    }

    /**
     * Works on any CharSequence, such as a StringBuilder, without turning it into a String. An
     * empty suffix always matches.
     */
    public static boolean endsWith(CharSequence buffer, String suffix) {
        int offset = buffer.length() - suffix.length();
        if (offset < 0) {
            return false;
        }
        for (int i = 0; i < suffix.length(); i++) {
            if (buffer.charAt(offset + i) != suffix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        // A suffix longer than s gives a negative offset, and regionMatches answers false.
        return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static String repeat(char c, int count) {
        // Math.max keeps a negative count from making the constructor throw. The loop then adds
        // nothing and the result is empty.
        StringBuilder buffer = new StringBuilder(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            buffer.append(c);
        }
        return buffer.toString();
    }

    public static String space(int count) {
        return repeat(' ', count);
    }

    /**
     * Pads with spaces on the left up to the length; a longer string is left as it is.
     */
    public static String leftPad(String s, int length) {
        return leftPad(s, length, ' ');
    }

    public static String leftPad(String s, int length, char c) {
        // E.g. leftPad("7", 3, '0') gives "007".
        return s.length() >= length ? s : repeat(c, length - s.length()) + s;
    }

    /**
     * Pads with spaces on the right up to the length; a longer string is left as it is.
     */
    public static String rightPad(String s, int length) {
        return s.length() >= length ? s : s + repeat(' ', length - s.length());
    }

    /**
     * Removes the leading whitespace (characters up to ' ').
     */
    public static String leftTrim(String s) {
        int i = 0;
        // The bound check stops at the end, so a string of whitespace only gives an empty result.
        while (i < s.length() && s.charAt(i) <= ' ') {
            i++;
        }
        return s.substring(i);
    }

    /**
     * Removes the trailing whitespace (characters up to ' ').
     */
    public static String rightTrim(String s) {
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) <= ' ') {
            i--;
        }
        return s.substring(0, i);
    }

    public static String firstLetterUpper(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String firstLetterLower(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * "UserService" or "user_service" gives "userService".
     */
    public static String toLowerCamel(String s) {
        // Goes through toUpperCamel, so the rest of each word is lower-cased too: "HTTPClient"
        // gives "httpClient".
        return firstLetterLower(toUpperCamel(s));
    }

    /**
     * "userService" or "user-service" gives "UserService".
     */
    public static String toUpperCamel(String s) {
        StringBuilder buffer = new StringBuilder(s.length());
        for (String word : splitWords(s)) {
            // splitWords never gives an empty word, so charAt(0) exists. Each word is lower-cased
            // after its first letter, so "HTTP" becomes "Http".
            buffer.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
        }
        return buffer.toString();
    }

    /**
     * "UserService" or "HTTPClient" gives "user_service" or "http_client".
     */
    public static String toSnakeCase(String s) {
        // The whole joined string is lower-cased with the default locale.
        return String.join("_", splitWords(s)).toLowerCase();
    }

    /**
     * "UserService" gives "user-service".
     */
    public static String toKebabCase(String s) {
        return String.join("-", splitWords(s)).toLowerCase();
    }

    /**
     * Splits a name into words at '_', '-', spaces and case changes; an upper-case run is one
     * word, so "HTTPClient2x" gives "HTTP", "Client2x".
     */
    private static List<String> splitWords(String s) {
        List<String> words = new ArrayList<String>();
        int start = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A separator ends the current word and is dropped. Several in a row give no empty
            // words.
            if (c == '_' || c == '-' || Character.isWhitespace(c)) {
                if (start >= 0) {
                    words.add(s.substring(start, i));
                    start = -1;
                }
                continue;
            }
            if (start >= 0 && Character.isUpperCase(c)) {
                char prev = s.charAt(i - 1);
                boolean nextLower = i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1));
                // A new word starts at a capital after a non-capital, as in "userService", or at
                // the last capital of a run when a lower-case letter follows: "HTTPClient" splits
                // before 'C'. Digits never split, so "Client2x" stays one word.
                if (!Character.isUpperCase(prev) || nextLower) {
                    words.add(s.substring(start, i));
                    start = i;
                }
            }
            // start is negative only at the beginning or right after a separator.
            if (start < 0) {
                start = i;
            }
        }
        if (start >= 0) {
            words.add(s.substring(start));
        }
        return words;
    }

    /**
     * Whether the string is a Java identifier (keywords are not checked).
     */
    public static boolean isIdentifier(String s) {
        // These checks take single chars, so a letter outside the Basic Multilingual Plane (a
        // surrogate pair) is rejected.
        if (isEmpty(s) || !Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the string looks like bytes of another charset read as ISO-8859-1: every char fits
     * in a byte and at least one is above 0x7f.
     */
    public static boolean isMessy(String s) {
        boolean high = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A char above 0xff cannot come from ISO-8859-1 decoding, so the string is taken as
            // decoded right. Plain ASCII gives false too.
            if (c > 0xff) {
                return false;
            }
            if (c > 0x7f) {
                high = true;
            }
        }
        return high;
    }

    /**
     * Escapes a string for a double-quoted Java, JavaScript or JSON literal, with characters
     * above '~' as unicode escapes.
     */
    public static String escapeString(String s) {
        return escapeString(s, true);
    }

    /**
     * Escapes a string for a double-quoted Java, JavaScript or JSON literal: backslash, the double
     * quote and control characters; with unicode set, characters above '~' are written as unicode
     * escapes too, so the result is plain ASCII.
     */
    public static String escapeString(String s, boolean unicode) {
        StringBuilder buffer = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    buffer.append("\\\\");
                    break;
                case '"':
                    buffer.append("\\\"");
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
                default:
                    // Above '~' includes DEL (0x7f), so with unicode set it is escaped as well.
                    if (c < ' ' || (unicode && c > '~')) {
                        HtmlUtils.appendUnicode(buffer, c);
                    } else {
                        buffer.append(c);
                    }
            }
        }
        return buffer.toString();
    }

    /**
     * The reverse of escapeString: resolves \n, \r, \t, \b, \f and unicode escapes; a backslash
     * before any other character gives that character (so \" \' \\ and \/ work).
     */
    public static String unescapeString(String s) {
        // Without a backslash the very same string is returned.
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder buffer = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // A lone backslash at the very end is kept as it is.
            if (c != '\\' || i == n - 1) {
                buffer.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'n':
                    buffer.append('\n');
                    break;
                case 'r':
                    buffer.append('\r');
                    break;
                case 't':
                    buffer.append('\t');
                    break;
                case 'b':
                    buffer.append('\b');
                    break;
                case 'f':
                    buffer.append('\f');
                    break;
                case 'u':
                    // The four hex digits lie at i+1 to i+4, so i + 4 must be before n. A 'u' with
                    // fewer digits after it throws.
                    if (i + 4 >= n) {
                        throw new IllegalArgumentException("illegal unicode escape in: " + s);
                    }
                    try {
                        // Only the four digits after 'u' are read. A supplementary character comes
                        // as two escapes, one per surrogate.
                        buffer.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("illegal unicode escape in: " + s);
                    }
                    // Skips the four digits. The loop's i++ then moves past the last one.
                    i += 4;
                    break;
                default:
                    buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * A regular expression matching the string literally: the pattern characters are escaped with
     * a backslash, e.g. "a.b" gives "a\\.b".
     */
    public static String pattern(String s) {
        StringBuilder buffer = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Other characters, '-' among them, are literal outside a character class and are
            // copied as they are.
            if (PATTERN_CHARS.indexOf(c) >= 0) {
                buffer.append('\\');
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * The reverse of pattern: the literal text a regular expression matches, or null when it is
     * not plain text (an unescaped pattern character, or an escape such as \d).
     */
    public static String unescapePattern(String s) {
        StringBuilder buffer = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                // A backslash at the end escapes nothing.
                if (++i == s.length()) {
                    return null;
                }
                c = s.charAt(i);
                // An escaped letter or digit means a class or a back reference, such as \d or \1,
                // not text. An escaped symbol stands for itself.
                if (Character.isLetterOrDigit(c)) {
                    return null;
                }
            } else if (PATTERN_CHARS.indexOf(c) >= 0) {
                return null;
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Calls the matcher for each match of the pattern in the string, in order, and then gives
     * the matcher's result.
     */
    public static <T> T match(String s, Pattern pattern, StringMatcher<T> matcher) throws Exception {
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            // Only the whole match is passed on, not the groups.
            matcher.onMatch(s, m.group(), m.start());
        }
        // Called even when nothing matched.
        return matcher.getResult(s);
    }

    /**
     * Receives the matches found by match.
     */
    public interface StringMatcher<T> {
        /**
         * Called for each match, with the whole string, the matched text and its position.
         */
        void onMatch(String str, String match, int start) throws Exception;

        /**
         * Called after the last match.
         */
        T getResult(String str) throws Exception;
    }

    /**
     * A matcher that replaces each match with what onMatch(group, start) returns, or leaves it
     * when that is null. When nothing was replaced, the result is the very string given. It keeps
     * state during one match; getResult clears it, and reset clears it too.
     */
    public abstract static class BaseStringMatcher implements StringMatcher<String> {
        /**
         * Made on the first replacement only; while it is null, getResult returns the given string
         * itself. The fields keep the state, so one instance serves one match call at a time.
         */
        private StringBuilder buffer;
        /**
         * Index in the string up to which the text has been copied.
         */
        private int pos;

        /**
         * Gives the replacement of the matched text, or null to keep it.
         */
        public abstract String onMatch(String group, int start) throws Exception;

        @Override
        public void onMatch(String str, String match, int start) throws Exception {
            String replacement = onMatch(match, start);
            if (replacement != null) {
                if (buffer == null) {
                    buffer = new StringBuilder(str.length() + 16);
                }
                // Copies the unchanged text since the last replacement, then the replacement.
                buffer.append(str, pos, start).append(replacement);
                pos = start + match.length();
            }
        }

        @Override
        public String getResult(String str) {
            String result = str;
            if (buffer != null) {
                result = buffer.append(str, pos, str.length()).toString();
            }
            // Cleared so the matcher can serve the next match call. If onMatch throws, getResult
            // is never reached and the state stays until reset.
            reset();
            return result;
        }

        public void reset() {
            buffer = null;
            pos = 0;
        }
    }

    /**
     * Splits a template such as "/user/${id}/name" into literal parts and the names between the
     * open and close marks; an open mark without a close mark is literal text.
     */
    public static StringTokens createStringTokens(String s, String open, String close) {
        return new StringTokens(s, open, close);
    }

    /**
     * A template split by createStringTokens.
     */
    public static class StringTokens {
        private final String open;
        private final String close;
        /**
         * Literal texts at even indexes, names at odd indexes.
         */
        private final List<String> tokens = new ArrayList<String>();

        StringTokens(String s, String open, String close) {
            this.open = open;
            this.close = close;
            int pos = 0;
            while (true) {
                int start = s.indexOf(open, pos);
                // The close mark is searched after the open mark, so with "${" and "}" the text
                // "}${a}" gives the literal "}" and the name "a".
                int end = start < 0 ? -1 : s.indexOf(close, start + open.length());
                // No open mark, or an open mark without a close mark, ends the split: the rest is
                // one literal.
                if (end < 0) {
                    tokens.add(s.substring(pos));
                    break;
                }
                // A literal and a name are always added as a pair, and the loop ends with a
                // literal. So the list has odd size and names sit at odd indexes, e.g. "/user/",
                // "id", "/name".
                tokens.add(s.substring(pos, start));
                // Names are trimmed: "${ id }" is the name "id".
                tokens.add(s.substring(start + open.length(), end).trim());
                pos = end + close.length();
            }
        }

        /**
         * Fills in the names from the map: a null value gives nothing, and a name the map does not
         * contain stays as it was written.
         */
        public String getString(Map<String, ?> map) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (i % 2 == 0) {
                    buffer.append(token);
                } else if (map.containsKey(token)) {
                    Object value = map.get(token);
                    if (value != null) {
                        buffer.append(value);
                    }
                } else {
                    // Written back with its marks but trimmed, so "${ id }" comes back as "${id}".
                    buffer.append(open).append(token).append(close);
                }
            }
            return buffer.toString();
        }
    }

    /**
     * Reads a line token by token, tokens being separated by whitespace; the rest of the line can
     * be taken as one piece (e.g. a file name holding spaces).
     */
    public static class SplitTokens {
        private final String line;
        /**
         * Index of the next char to read. It only moves forward.
         */
        private int pos;

        public SplitTokens(String line) {
            this.line = line;
        }

        private void skipSpaces() {
            // Uses Character.isWhitespace, unlike the trim methods of this class, which take every
            // char up to ' '.
            while (pos < line.length() && Character.isWhitespace(line.charAt(pos))) {
                pos++;
            }
        }

        /**
         * The next token, or null at the end of the line.
         */
        public String nextToken() {
            skipSpaces();
            if (pos >= line.length()) {
                return null;
            }
            int start = pos;
            while (pos < line.length() && !Character.isWhitespace(line.charAt(pos))) {
                pos++;
            }
            return line.substring(start, pos);
        }

        /**
         * The rest of the line without its leading and trailing whitespace, or null when nothing
         * is left.
         */
        public String getRest() {
            skipSpaces();
            if (pos >= line.length()) {
                return null;
            }
            // Leading whitespace was already skipped and rightTrim removes the trailing. Moving
            // pos to the end makes the next call give null.
            String rest = rightTrim(line.substring(pos));
            pos = line.length();
            return rest;
        }
    }
}
