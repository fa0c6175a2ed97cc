package net.galnenia.commons.util.language;

import java.util.Collection;
import java.util.Map;

/**
 * Supplies the words of each language, e.g. from resource files.
 */
public interface LanguageLoader {

    /**
     * The names of the languages that have words, e.g. "zh_CN" or "en".
     */
    Collection<String> getLanguages() throws Exception;

    /**
     * The words of a language by key, or null when the language has none.
     */
    Map<String, String> load(String language) throws Exception;
}
