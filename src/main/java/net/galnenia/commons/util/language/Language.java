package net.galnenia.commons.util.language;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * The words of one language, read through the loader that is set. Each thread has a current
 * language (set per request); when none is set the default language is used.
 * <p>
 * A word can take arguments: "{0}", "{1}"... stand for the items of an argument array, and
 * "${expression}" is evaluated against a context object (a map or a bean).
 */
public final class Language {

    private static final Pattern INDEXPATTERN = Pattern.compile("\\{(\\d+)\\}");
    /**
     * An expression cannot contain "}", since the match stops at the first one.
     */
    private static final Pattern ELPATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");

    private static final Map<String, Language> LANGUAGES = new ConcurrentHashMap<>();
    /**
     * On pooled threads, clearLanguage must end each request, or the next request on the thread
     * keeps this language.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private static volatile LanguageLoader loader;
    /**
     * Uses the Locale.toString form, e.g. "zh_CN". It must not be null, because the
     * ConcurrentHashMap in getLanguage rejects null keys.
     */
    private static volatile String defaultLanguage = Locale.getDefault().toString();

    private final String name;
    private Map<String, String> words;

    private Language(String name) {
        this.name = name;
    }

    public static LanguageLoader getLoader() {
        return loader;
    }

    /**
     * Sets the loader; words read through the previous loader are dropped.
     */
    public static void setLoader(LanguageLoader loader) {
        Language.loader = loader;
        // Clearing makes later lookups create new instances that read through the new loader. An
        // instance a caller still holds keeps its old words.
        LANGUAGES.clear();
    }

    public static String getDefaultLanguage() {
        return defaultLanguage;
    }

    public static void setDefaultLanguage(String defaultLanguage) {
        Language.defaultLanguage = defaultLanguage;
    }

    /**
     * The language set for the current thread, or null.
     */
    public static String getCurrentLanguage() {
        return CURRENT.get();
    }

    public static void setLanguage(String language) {
        CURRENT.set(language);
    }

    public static void clearLanguage() {
        CURRENT.remove();
    }

    /**
     * The language of the current thread, or the default language.
     */
    public static Language getLanguage() {
        String name = CURRENT.get();
        return getLanguage(name == null ? defaultLanguage : name);
    }

    private static Language getLanguage(String name) {
        // One instance per name; its words are read on first use, not here.
        return LANGUAGES.computeIfAbsent(name, Language::new);
    }

    /**
     * The loaded language that fits the name best: the same name ("-" is read as "_"), else the
     * first one of the same main language ("zh_TW" fits "zh", "zh" fits "zh_CN"), else the default
     * language.
     */
    public static String getFitLanguage(String language) {
        if (language == null) {
            return defaultLanguage;
        }
        language = language.replace('-', '_');
        Collection<String> languages = getLanguages();
        if (languages.contains(language)) {
            return language;
        }
        int index = language.indexOf('_');
        // "zh_TW" gives main "zh", which matches "zh" or "zh_CN" but not "zhx". The loader's order
        // decides which match comes first.
        String main = index > 0 ? language.substring(0, index) : language;
        for (String name : languages) {
            if (name.equals(main) || name.startsWith(main + "_")) {
                return name;
            }
        }
        return defaultLanguage;
    }

    /**
     * Whether any loaded language has a word for the key.
     */
    public static boolean existsInAnyLanguage(String key) {
        for (String name : getLanguages()) {
            // Reads the words of every language that has not been read yet.
            if (getLanguage(name).getWords().containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<String> getLanguages() {
        LanguageLoader loader = Language.loader;
        if (loader != null) {
            try {
                return loader.getLanguages();
            } catch (Exception ex) {
                // A failing loader is logged and treated as having no languages.
                ExceptionUtils.logException("failed to list languages", ex);
            }
        }
        return Collections.emptyList();
    }

    public String getName() {
        return name;
    }

    /**
     * The words are read on first use; a language the loader cannot read has no words.
     */
    private synchronized Map<String, String> getWords() {
        if (words == null) {
            Map<String, String> map = null;
            LanguageLoader loader = Language.loader;
            if (loader != null) {
                try {
                    map = loader.load(name);
                } catch (Exception ex) {
                    ExceptionUtils.logException("failed to load language " + name, ex);
                }
            }
            // The empty map is cached as well, so a failed load is not retried until setLoader
            // clears the instances.
            words = map == null ? Collections.emptyMap() : map;
        }
        return words;
    }

    /**
     * The word of the key, or null when there is none.
     */
    public String getWord(String key) {
        return getWord(key, null);
    }

    public String getWord(String key, String defaultValue) {
        String word = getWords().get(key);
        return word == null ? defaultValue : word;
    }

    /**
     * The word of the key (or the default) with "{n}" replaced by the n-th argument.
     */
    public String getWord(String key, String defaultValue, Object[] args) {
        String word = getWord(key, defaultValue);
        // With null args the word comes back with its "{n}" left in place.
        if (word == null || args == null) {
            return word;
        }
        Matcher matcher = INDEXPATTERN.matcher(word);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            // An index past the arguments keeps the text: "{2}" with two arguments stays "{2}".
            String value = index < args.length ? DataConvert.toString(args[index]) : matcher.group();
            // quoteReplacement keeps "$" and "\" in values literal; a null value becomes "".
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * The word of the key (or the default) with each "${expression}" replaced by its value on the
     * context (a map or a bean). An expression that cannot be evaluated is left as it is.
     */
    public String getWord(String key, String defaultValue, Object context) {
        String word = getWord(key, defaultValue);
        if (word == null || context == null || !word.contains("${")) {
            return word;
        }
        Matcher matcher = ELPATTERN.matcher(word);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String value;
            try {
                value = DataConvert.toString(BeanUtils.eval(matcher.group(1), context, null));
            } catch (Exception ex) {
                // An expression that fails is kept as "${...}".
                value = matcher.group();
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
