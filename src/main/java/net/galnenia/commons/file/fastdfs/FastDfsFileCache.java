package net.galnenia.commons.file.fastdfs;

import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.FileCache;

/**
 * Cache of FastDFS files by path; an entry stays while the file's creation time is unchanged.
 */
public class FastDfsFileCache extends FileCache {
    private FastDfsClient client;

    public FastDfsFileCache(FastDfsClient client, int cacheCount, int cacheSize, String cachePath) {
        super(cacheCount, cacheSize, cachePath);
        this.client = client;
    }

    /**
     * FastDFS files are not modified in place, so their creation time serves; -1 when missing.
     */
    @Override
    protected long lastModified(String path) throws Exception {
        FastDfsFileInfo info = client.getFileInfo(path);
        // -1 marks a missing file and is never a creation time.
        return info == null ? -1 : info.getCreateTimestamp();
    }

    @Override
    protected long load0(String path, CacheData data) throws Exception {
        // Asked before the download, so a missing file fails with its path; this creation time is
        // the one the entry is kept against.
        FastDfsFileInfo info = client.getFileInfo(path);
        if (info == null) {
            throw new FastDfsException("file not found: " + path);
        }
        // data is a CacheData, so the content is written straight into it.
        client.download(path, data);
        return info.getCreateTimestamp();
    }
}
