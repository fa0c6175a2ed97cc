package net.galnenia.commons.util.bean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.script.ScriptEngineManager;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * A job task that runs a script file through javax.script each time it runs. The language is the
 * given one when an engine knows it, otherwise the file's extension (e.g. "js").
 */
public class ScriptRunnable implements Runnable {

    private final String path;
    private final String language;

    public ScriptRunnable(String path, String language) {
        this.path = path;
        this.language = language;
    }

    @Override
    public void run() {
        try {
            String lang = language;
            // A new ScriptEngineManager on each run checks whether the named language has an
            // engine; if not, the file extension is tried.
            if (lang == null || new ScriptEngineManager().getEngineByName(lang) == null) {
                int index = path.lastIndexOf('.');
                // Without a dot in the path the given language is kept, even if no engine knows
                // it; "run.js" gives "js".
                lang = index < 0 ? lang : path.substring(index + 1);
            }
            // The whole file is read again as UTF-8 on every run, so edits apply from the next
            // run.
            String source = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            BeanUtils.executeScript(lang, null, source);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
    }
}
