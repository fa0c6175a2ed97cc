package net.galnenia.arachne;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.IOUtils;

/**
 * Cache of the text files of the web root, by path relative to it ("/js/a.js" or
 * "WEB-INF/scripts/x.js"). A file is read again when its modification time changes.
 */
public class CharsetFileContainer {

    private static final CharsetFileContainer INSTANCE = new CharsetFileContainer();

    private final Map<String, CharsetFile> files = new HashMap<>();

    public static CharsetFileContainer getInstance() {
        return INSTANCE;
    }

    /**
     * Null when the path names no file.
     */
    public CharsetFile get(String path) throws Exception {
        // Paths with and without the leading slash share one cache entry, e.g. "WEB-INF/x.js" and
        // "/WEB-INF/x.js".
        if (!path.startsWith("/"))
            path = "/" + path;
        File file = new File(PageConfig.getRealPath(path));
        // A file that is gone is dropped from the cache, so its old text is not returned.
        if (!file.isFile()) {
            synchronized (files) {
                files.remove(path);
            }
            return null;
        }
        long lastModified = file.lastModified();
        CharsetFile charsetFile;
        synchronized (files) {
            charsetFile = files.get(path);
        }
        // Any change of modification time, even to an earlier one, causes a re-read.
        if (charsetFile == null || charsetFile.getLastModified() != lastModified) {
            charsetFile = new CharsetFile(IOUtils.fileToString(file), lastModified);
            synchronized (files) {
                files.put(path, charsetFile);
            }
        }
        return charsetFile;
    }
}
