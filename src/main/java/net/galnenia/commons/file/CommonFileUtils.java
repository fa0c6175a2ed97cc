package net.galnenia.commons.file;

import java.io.IOException;

/**
 * Helpers shared by the CommonFile implementations.
 */
public class CommonFileUtils {

    /**
     * Refuses a write on a read-only file; always throws.
     */
    public static void readOnly() throws IOException {
        // Every refused write gets this same IOException message.
        throw new IOException("file is read only");
    }
}
