package net.galnenia.commons.util.io;

import net.galnenia.commons.util.IOUtils;

/**
 * 文件缓存接口
 */
public final class FileCaches {

    /**
     * Static holder for settings only, so it is never instantiated.
     */
    private FileCaches() {
    }

    /**
     * 文件缓存个数
     */
    private static int cacheCount = 100;

    /**
     * 文件缓存大小
     */
    private static int cacheSize = IOUtils.cacheSize;

    /**
     * 文件缓存路径
     */
    private static String cachePath;

    /**
     * 返回文件缓存个数
     *
     * @return 文件缓存个数
     */
    public static int getCacheCount() {
        return cacheCount;
    }

    /**
     * 设置文件缓存个数
     *
     * @param cacheCount 文件缓存个数
     */
    public static void setCacheCount(int cacheCount) {
        // Plain static field with no synchronization. Changes are not guaranteed to be seen across
        // threads and do not affect caches that already exist.
        FileCaches.cacheCount = cacheCount;
    }

    /**
     * 返回文件缓存大小
     *
     * @return 文件缓存大小
     */
    public static int getCacheSize() {
        return cacheSize;
    }

    /**
     * 设置文件缓存大小
     *
     * @param cacheSize 文件缓存大小
     */
    public static void setCacheSize(int cacheSize) {
        // No range check, so zero or negative values are stored as given.
        FileCaches.cacheSize = cacheSize;
    }

    /**
     * 返回文件缓存路径
     *
     * @return 文件缓存路径
     */
    public static String getCachePath() {
        return cachePath;
    }

    /**
     * 设置文件缓存路径
     *
     * @param cachePath 文件缓存路径
     */
    public static void setCachePath(String cachePath) {
        FileCaches.cachePath = cachePath;
    }

}
