package net.galnenia.commons.util.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageTest {

    public static class Progress {
        public String getSpeed() {
            return "5KB";
        }
    }

    @TempDir
    Path resources;

    @BeforeEach
    void setUp() throws Exception {
        // {0} placeholders take their values from an array, and ${speed} takes its value from a
        // map or a bean getter.
        write("en/words.properties", "greeting=Hello {0}, you have {1} messages\nspeed=${speed}/s\n");
        write("en/more.properties", "title=Home\n");
        // zh_CN defines only greeting.
        write("zh_CN/words.properties", "greeting=\u4f60\u597d {0}\n");
        // Language state is static, so each test sets the loader and default language again, and
        // tearDown resets them.
        Language.setLoader(new FileLanguageLoader(resources.toString()));
        Language.setDefaultLanguage("en");
    }

    @AfterEach
    void tearDown() {
        // Clears the thread's language so that a language set in one test does not carry into the
        // next.
        Language.clearLanguage();
        Language.setLoader(null);
    }

    private void write(String name, String text) throws Exception {
        Path file = resources.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void wordsWithArgumentsAndDefaults() {
        Language language = Language.getLanguage();
        assertEquals("en", language.getName());
        assertEquals("Hello Tom, you have 3 messages", language.getWord("greeting", null, new Object[]{"Tom", 3}));
        // The en folder holds words.properties and more.properties, and title comes from
        // more.properties.
        assertEquals("Home", language.getWord("title"));

        Map<String, Object> context = new HashMap<>();
        context.put("speed", "1MB");
        assertEquals("1MB/s", language.getWord("speed", null, context));
        // The bean's getSpeed supplies the value for ${speed}.
        assertEquals("5KB/s", language.getWord("speed", null, new Progress()));

        // a missing key gives the default, formatted like a word
        assertEquals("s", language.getWord("shortSecond", "s"));
        assertEquals("no Tom", language.getWord("missing", "no {0}", new Object[]{"Tom"}));
        // With no default given, a missing key gives null.
        assertNull(language.getWord("missing"));
    }

    @Test
    void currentLanguageOfTheThread() {
        // Hyphen forms map to the underscore folder; zh_TW has no folder of its own but maps to
        // zh_CN, and fr falls back to the default.
        assertEquals("zh_CN", Language.getFitLanguage("zh-CN"));
        assertEquals("zh_CN", Language.getFitLanguage("zh_TW"));
        assertEquals("en", Language.getFitLanguage("en_US"));
        assertEquals("en", Language.getFitLanguage("fr"));

        Language.setLanguage("zh_CN");
        assertEquals("\u4f60\u597d Tom", Language.getLanguage().getWord("greeting", null, new Object[]{"Tom"}));
        assertEquals("Home", Language.getLanguage().getWord("title", "Home"));
        Language.clearLanguage();
        // Once cleared, the thread gets the default language again.
        assertEquals("en", Language.getLanguage().getName());

        // Looks through every language, so a key that only en has still counts.
        assertTrue(Language.existsInAnyLanguage("title"));
        assertFalse(Language.existsInAnyLanguage("missing"));
    }
}
