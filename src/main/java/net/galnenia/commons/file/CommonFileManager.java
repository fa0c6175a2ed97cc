package net.galnenia.commons.file;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.file.rest.RestCommonFileProvider;

/**
 * Opens file services by URL, choosing the provider by the URL scheme (http and https: REST file
 * servers and S3).
 */
public class CommonFileManager {
    /**
     * Keyed by lower-case scheme and filled once in the static block.
     */
    private static Map<String, CommonFileProvider> providers = new HashMap<>();

    static {
        CommonFileProvider rest = new RestCommonFileProvider();
        providers.put("http", rest);
        providers.put("https", rest);
    }

    /**
     * @param path     root URL of the store, e.g. "http://127.0.0.1:8080/files"
     * @param readOnly whether the files of the service refuse writes
     * @param args     provider arguments (userName, password, type, accessKeyId...), may be null
     * @return a service whose getFile("/a/b.txt") is the file at root + "/a/b.txt"
     */
    public static CommonFileService getCommonFileService(String path, boolean readOnly, Map<String, Object> args) throws IOException {
        int index = path.indexOf("://");
        CommonFileProvider provider = index > 0 ? providers.get(path.substring(0, index).toLowerCase()) : null;
        if (provider == null) {
            throw new IOException("no file provider for " + path);
        }
        if (path.endsWith("/")) {
            // Only one trailing slash is cut, so ".../files/" and ".../files" give the same root.
            path = path.substring(0, path.length() - 1);
        }
        // the provider keeps its client in the map, so each service gets its own copy
        Map<String, Object> initArgs = provider.init(path, args == null ? null : new HashMap<>(args));
        String root = path;
        // "a/b.txt" and "/a/b.txt" both give root + "/a/b.txt".
        return filePath -> provider.getFile(root + (filePath.startsWith("/") ? filePath : "/" + filePath), readOnly, initArgs);
    }
}
