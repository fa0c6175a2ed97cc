package net.galnenia.commons.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds the numbered, dated file names of a rolling log from a path such as
 * "logs/app-{yyyyMMdd}.log": each {...} part is a SimpleDateFormat pattern. File number 1 is
 * the plain name ("logs/app-20240131.log"); higher numbers go before the extension
 * ("logs/app-20240131.2.log"), or at the end when the name has none.
 */
public class FileNameFormat {

    private final String path;

    public FileNameFormat(String path) {
        this.path = path;
    }

    public String getFileName(Date date, int no) {
        StringBuilder buffer = new StringBuilder();
        int index = 0;
        while (true) {
            // A '{' with no '}' after it, and all text after the last pattern, is copied as it
            // stands.
            int start = path.indexOf('{', index);
            int end = start < 0 ? -1 : path.indexOf('}', start);
            if (end < 0) {
                buffer.append(path, index, path.length());
                break;
            }
            buffer.append(path, index, start);
            // A new SimpleDateFormat on each call, since one instance is not safe to share between
            // threads.
            buffer.append(new SimpleDateFormat(path.substring(start + 1, end)).format(date));
            index = end + 1;
        }
        // Numbers of 1 and below give the plain name.
        if (no > 1) {
            // Only a dot in the file name part counts. "logs.d/app" gets "logs.d/app.2", and
            // ".log", whose only dot starts the name, gets ".log.2".
            int nameStart = Math.max(buffer.lastIndexOf("/"), buffer.lastIndexOf("\\")) + 1;
            int dot = buffer.lastIndexOf(".");
            if (dot > nameStart) {
                buffer.insert(dot, "." + no);
            } else {
                buffer.append('.').append(no);
            }
        }
        return buffer.toString();
    }
}
