package net.galnenia.commons.util.language;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the words of each language from a folder: every sub folder is a language named after
 * the folder (e.g. resources/zh_CN/) and holds properties files in UTF-8, read in name order, so
 * a key in a later file replaces the same key in an earlier one.
 */
public class FileLanguageLoader implements LanguageLoader {

    private final String path;

    public FileLanguageLoader(String path) {
        this.path = path;
    }

    @Override
    public Collection<String> getLanguages() {
        List<String> languages = new ArrayList<>();
        // listFiles gives null when the path is no readable folder; that, and a null path, mean no
        // languages.
        File[] files = path == null ? null : new File(path).listFiles(File::isDirectory);
        if (files != null) {
            for (File file : files) {
                languages.add(file.getName());
            }
        }
        return languages;
    }

    @Override
    public Map<String, String> load(String language) throws Exception {
        // A missing language folder gives null, which the loader contract reads as no words. Only
        // files ending ".properties" are read.
        File[] files = path == null ? null : new File(path, language).listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null) {
            return null;
        }
        // File order compares path names (case handling follows the platform), so a.properties is
        // read before b.properties and b's keys win.
        Arrays.sort(files);
        Map<String, String> words = new HashMap<>();
        for (File file : files) {
            Properties properties = new Properties();
            // The Reader fixes UTF-8; Properties.load on a raw stream would read ISO-8859-1.
            try (InputStream in = Files.newInputStream(file.toPath()); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            for (String key : properties.stringPropertyNames()) {
                words.put(key, properties.getProperty(key));
            }
        }
        return words;
    }
}
