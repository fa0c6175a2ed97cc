package net.galnenia.commons.file;

import java.io.IOException;

/**
 * A file store: gives the file at a path below its root.
 */
public interface CommonFileService {

    /**
     * @param path absolute path in the store, such as "/2020/01/31/a.jpg"
     */
    CommonFile getFile(String path) throws IOException;
}
