package net.galnenia.commons.util.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galnenia.commons.collections.LRU;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;

/**
 * 提供流的LRU文件缓存实现
 */
public abstract class FileCache extends LRU<String, CacheData> {

    /**
     * 文件缓存大小
     */
    protected int cacheSize = IOUtils.cacheSize;

    /**
     * 文件缓存路径
     */
    protected String cachePath;

    /**
     * Modification time that load0 reported for each loaded id.
     */
    private final Map<String, Long> loadedTimes = new ConcurrentHashMap<>();

    /**
     * 创建FileCache实例
     *
     * @param cacheCount 缓存文件个数
     * @param cacheSize  缓存文件大小
     * @param cachePath  缓存文件路径
     */
    public FileCache(int cacheCount, int cacheSize, String cachePath) {
        // The LRU capacity is the number of cached files, not bytes.
        super(cacheCount);
        // This overrides the IOUtils.cacheSize default set in the field initializer.
        this.cacheSize = cacheSize;
        this.cachePath = cachePath;
    }

    /**
     * 使用默认的文件缓存大小和路径创建FileCache实例
     *
     * @param cacheCount 缓存文件个数
     */
    public FileCache(int cacheCount) {
        // This keeps cacheSize at IOUtils.cacheSize and leaves cachePath null.
        super(cacheCount);
    }

    /**
     * 加载文件流并写入缓存
     *
     * @param id 文件标识
     * @param data  缓存流
     * @return modification time of the file, compared with lastModified on later reads
     * @throws java.lang.Exception
     */
    protected abstract long load0(String id, CacheData data) throws Exception;

    /**
     * Current modification time of the file, -1 when unknown or missing.
     */
    protected abstract long lastModified(String id) throws Exception;

    /**
     * Gives the cached data of the file, loading it again when lastModified no longer matches the
     * time recorded at load.
     */
    public CacheData getCacheData(String id) throws Exception {
        Long time = loadedTimes.get(id);
        if (time != null && time != lastModified(id)) {
            remove(id);
        }
        return get(id);
    }

    /**
     * If an existing entry still holds data, this returns null and skips loading. Otherwise it
     * builds a new CacheData and fills it through load0.
     */
    @Override
    protected CacheData load(String id, CacheData o) throws Exception {
        if (o != null && o.exists()) return null;
        // Each load gets its own buffer, built from the instance's size and path at call time.
        CacheData stream = new CacheData(cacheSize, cachePath);
        loadedTimes.put(id, load0(id, stream));
        return stream;
    }

    /**
     * Clears the CacheData that LRU hands back, so its stored content is dropped.
     */
    @Override
    protected void release(CacheData data) throws Exception {
        data.clear();
    }

    /**
     * Drops a cached file. Releasing only clears its data, so callers need not handle an
     * exception.
     */
    @Override
    public void remove(String id) {
        loadedTimes.remove(id);
        try {
            super.remove(id);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
    }

    /**
     * Only delegates to LRU.get and adds no behaviour of its own.
     */
    @Override
    public CacheData get(String url) throws Exception {
        return super.get(url);
    }

}
