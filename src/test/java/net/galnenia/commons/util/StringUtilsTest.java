package net.galnenia.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Rules of StringUtils that templates, JSON, URL rewriting and FTP listings rest on.
 */
class StringUtilsTest {

    @Test
    void stringTokensFillTemplates() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("a", 1);
        map.put("empty", null);
        StringUtils.StringTokens tokens = StringUtils.createStringTokens("${a}b/${ empty }/${x}/${open", "${", "}");
        // names are trimmed, a null value gives nothing, an unknown name and an unclosed mark stay
        assertEquals("1b//${x}/${open", tokens.getString(map));
        assertEquals("/f/1", StringUtils.createStringTokens("/f/{a}", "{", "}").getString(map));
    }

    @Test
    void escapeStringRoundTrip() throws Exception {
        String s = "a\"b\\c\n\t\u0001中'/";
        assertEquals("a\\\"b\\\\c\\n\\t\\u0001\\u4e2d'/", StringUtils.escapeString(s));
        assertEquals("a\\\"b\\\\c\\n\\t\\u0001中'/", StringUtils.escapeString(s, false));
        assertEquals(s, StringUtils.unescapeString(StringUtils.escapeString(s)));
        assertEquals(s, StringUtils.unescapeString(StringUtils.escapeString(s, false)));
        assertEquals("'/x", StringUtils.unescapeString("\\'\\/x"));
    }

    @Test
    void matchReplacesWithBaseStringMatcher() throws Exception {
        Pattern el = Pattern.compile("\\$\\{[^\\}]*\\}");
        StringUtils.BaseStringMatcher matcher = new StringUtils.BaseStringMatcher() {
            @Override
            public String onMatch(String group, int start) {
                String name = group.substring(2, group.length() - 1);
                return name.equals("keep") ? null : name.toUpperCase();
            }
        };
        assertEquals("x A y ${keep} B", StringUtils.match("x ${a} y ${keep} ${b}", el, matcher));
        matcher.reset();
        String unchanged = "no ${keep} here";
        assertSame(unchanged, StringUtils.match(unchanged, el, matcher));
    }

    @Test
    void matchSplitsWithStringMatcher() throws Exception {
        final List<String> parts = new ArrayList<String>();
        Object result = StringUtils.match("a${}b${}", Pattern.compile("\\$\\{\\}"), new StringUtils.StringMatcher<Object>() {
            private int pos;

            @Override
            public void onMatch(String str, String match, int start) {
                parts.add(str.substring(pos, start));
                parts.add("EL");
                pos = start + match.length();
            }

            @Override
            public Object getResult(String str) {
                parts.add(str.substring(pos));
                return null;
            }
        });
        assertNull(result);
        assertEquals(List.of("a", "EL", "b", "EL", ""), parts);
    }

    @Test
    void patternAndUnescapePattern() {
        String p = StringUtils.pattern("a.b(c)!");
        assertEquals("a\\.b\\(c\\)!", p);
        assertEquals("a.b(c)!", StringUtils.unescapePattern(p));
        assertNull(StringUtils.unescapePattern("a.*"));
        assertNull(StringUtils.unescapePattern("\\d+"));
    }

    @Test
    void splitTokensKeepSpacesInRest() {
        StringUtils.SplitTokens tokens = new StringUtils.SplitTokens("12-04-14  04:19PM     8 my file.tag");
        assertEquals("12-04-14", tokens.nextToken());
        assertEquals("04:19PM", tokens.nextToken());
        assertEquals("8", tokens.nextToken());
        assertEquals("my file.tag", tokens.getRest());
        assertNull(tokens.nextToken());
    }
}
