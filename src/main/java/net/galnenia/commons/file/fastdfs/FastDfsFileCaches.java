/*
 * Keeps one shared FastDfsFileCache per tracker set, keyed by the client's getTrackers() string,
 * and hands out cached file data from it. The cache settings are static. When a cache is built, a
 * count or size of 0 or a null path falls back to the matching FileCaches default. The map is
 * created lazily and is read or changed only under the class lock. remove only drops an entry from
 * a cache that already exists and never creates one.
 */
package net.galnenia.commons.file.fastdfs;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.FileCaches;

/**
 * 远程文件缓存
 */
public class FastDfsFileCaches {
    private static int cacheCount;
    private static int cacheSize;
    private static String cachePath;
    private static Map<String,FastDfsFileCache> caches;

    public static int getCacheCount() {
        return cacheCount;
    }

    public static void setCacheCount(int cacheCount) {
        FastDfsFileCaches.cacheCount = cacheCount;
    }

    public static int getCacheSize() {
        return cacheSize;
    }

    public static void setCacheSize(int cacheSize) {
        FastDfsFileCaches.cacheSize = cacheSize;
    }

    public static String getCachePath() {
        return cachePath;
    }

    public static void setCachePath(String cachePath) {
        FastDfsFileCaches.cachePath = cachePath;
    }

    /**
     * The settings are read into locals before the lock and take effect only when a new cache is
     * built, so changing them later leaves existing caches as they are.
     */
    public static FastDfsFileCache getCache(FastDfsClient client){
        int cacheCount = FastDfsFileCaches.cacheCount;
        int cacheSize = FastDfsFileCaches.cacheSize;
        String cachePath = FastDfsFileCaches.cachePath;

        if(cacheCount==0){
            cacheCount = FileCaches.getCacheCount();
        }
        if(cacheSize==0){
            cacheSize = FileCaches.getCacheSize();
        }
        if(cachePath==null){
            cachePath = FileCaches.getCachePath();
        }

        FastDfsFileCache cache;
        synchronized (FastDfsFileCaches.class){
            if(caches==null){
                caches = new HashMap<>();
            }
            String trackers = client.getTrackers();
            cache = caches.get(trackers);
            if(cache==null){
                caches.put(trackers,cache = new FastDfsFileCache(client,cacheCount,cacheSize,cachePath));
            }
        }
        return cache;
    }

    public static CacheData getCacheData(FastDfsClient client,String path) throws Exception{
        return getCache(client).getCacheData(path);

    }

    /**
     * The lookup happens under the lock, but cache.remove is called outside it, and a tracker set
     * with no cache yet is simply skipped.
     */
    public static void remove(FastDfsClient client,String path) {
        FastDfsFileCache cache = null;
        synchronized (FastDfsFileCaches.class) {
            if (caches != null) {
                cache = caches.get(client.getTrackers());
            }
        }
        if(cache!=null){
            cache.remove(path);
        }
    }

}
