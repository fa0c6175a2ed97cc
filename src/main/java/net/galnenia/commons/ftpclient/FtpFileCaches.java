/*
 * Keeps one FtpFileCache per pool object in a lazily created static map, guarded by the same
 * FtpClientPool.class lock that FtpClientPools uses. getCache resolves the settings on each call,
 * but they only shape a cache at the moment it is first built.
 */
package net.galnenia.commons.ftpclient;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.FileCaches;

/**
请参考{@link net.galnenia.commons.util.io.FileCaches}
**/
public final class FtpFileCaches{
	/**
	 * 0 for cacheCount or cacheSize, and null for cachePath, mean fall back to the matching
	 * FileCaches value.
	 */
	private static int cacheCount;
	private static int cacheSize;
	private static String cachePath;

	private static Map<FtpClientPool, FtpFileCache> caches;

	private FtpFileCaches(){};

	public static int getCacheCount(){
		return FtpFileCaches.cacheCount;
	}

	public static void setCacheCount(int cacheCount){
		FtpFileCaches.cacheCount = cacheCount;
	}

	public static int getCacheSize(){
		return FtpFileCaches.cacheSize;
	}

	public static void setCacheSize(int cacheSize){
		FtpFileCaches.cacheSize = cacheSize;
	}

	public static String getCachePath(){
		return FtpFileCaches.cachePath;
	}

	public static void setCachePath(String cachePath){
		FtpFileCaches.cachePath = cachePath;
	}

	public static FtpFileCache getCache(FtpClientPool pool){
		int cacheCount = FtpFileCaches.cacheCount;
		int cacheSize = FtpFileCaches.cacheSize;
		String cachePath = FtpFileCaches.cachePath;
		if(cacheCount == 0){
			cacheCount = FileCaches.getCacheCount();
		}
		if(cacheSize == 0){
			cacheSize = FileCaches.getCacheSize();
		}
		if(cachePath == null){
			cachePath = FileCaches.getCachePath();
		}
		FtpFileCache cache;
		// Lookup and creation happen under one lock so concurrent callers for the same pool share
		// one cache.
		synchronized(FtpClientPool.class){
			if(caches == null){
				caches = new HashMap<FtpClientPool, FtpFileCache>();
			}
			cache = caches.get(pool);
			if(cache == null){
				caches.put(pool, cache = new FtpFileCache(pool, cacheCount, cacheSize, cachePath));
			}
		}
		return cache;
	}

	public static CacheData getCacheData(FtpClientPool pool, String path) throws Exception{
		return getCache(pool).getCacheData(path);
	}

	public static void remove(FtpClientPool pool, String path){
		// Unlike getCache this never creates a cache; the removal itself runs outside the lock.
		FtpFileCache cache = null;
		synchronized(FtpClientPool.class){
			if(caches != null){
				cache = caches.get(pool);
			}
		}
		if(cache != null){
			cache.remove(path);
		}
	}
}
