package net.galnenia.arachne;

import net.galnenia.commons.util.IOUtils;

/**
 * A text file of the web root read once in the charset detected for it: its text, the gzip of its
 * UTF-8 bytes (made on first use) and the modification time it was read at.
 */
public class CharsetFile {
    private final String content;
    private final long lastModified;
    private byte[] gzip;

    public CharsetFile(String content, long lastModified) {
        this.content = content;
        this.lastModified = lastModified;
    }

    public String getContent() {
        return content;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Synchronized so concurrent first calls compress only once. The same array is then returned
     * to every caller, so it must not be modified.
     */
    public synchronized byte[] getGzip() throws Exception {
        if (gzip == null)
            gzip = IOUtils.deflate(content.getBytes("UTF-8"));
        return gzip;
    }
}
