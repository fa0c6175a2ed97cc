/*
 * Resolves a relative path against the directory of a base URL; empty, rooted, or scheme-bearing
 * paths and empty bases return the path unchanged.
 */
package net.galnenia.nest.ws;

import net.galnenia.commons.util.StringUtils;

public class ImportUtils {
    private ImportUtils() {
    }

    public static String getUrl(String path, String url) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }

        if (StringUtils.isEmpty(url)) {
            return path;
        }

        // A colon after the first character marks a path that already carries a scheme, such as
        // "http:".
        if (path.indexOf(":") > 0) {
            return path;
        }

        if (path.startsWith("/")) {
            return path;
        }

        int index = url.lastIndexOf('/');
        if (index > 0) {
            return url.substring(0, index + 1) + path;
        }

        return path;
    }
}
