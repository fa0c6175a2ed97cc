package net.galnenia.commons.file;

import java.io.IOException;
import java.util.Map;

/**
 * Makes the CommonFiles of one kind of store; CommonFileManager picks it by the URL scheme.
 */
public interface CommonFileProvider {

    /**
     * @param path     full URL of the file
     * @param readOnly whether writes are refused
     * @param args     the arguments returned by init
     */
    CommonFile getFile(String path, boolean readOnly, Map<String, Object> args) throws IOException;

    /**
     * Prepares the store at a root URL once, returning the arguments to pass to later getFile calls.
     */
    Map<String, Object> init(String url, Map<String, Object> args) throws IOException;
}
