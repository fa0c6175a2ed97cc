/*
 * Keeps one RestFileCache per RestFileClient in a static map, created on first request. Zero count
 * or size and a null path fall back to the FileCaches defaults, read only when a cache is created.
 * Settings changed later therefore don't reach caches that already exist. Access to the map is
 * synchronized on the class.
 */
package net.galnenia.commons.file.rest;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.FileCaches;

public class RestFileCaches {
	private static int cacheCount;
	private static int cacheSize;
	private static String cachePath;
	/**
	 * Keyed by the client object, so two clients count as the same key only if their equals says
	 * so.
	 */
	private static Map<RestFileClient,RestFileCache> caches;
	
	public static int getCacheCount() {
		return cacheCount;
	}
	public static void setCacheCount(int cacheCount) {
		RestFileCaches.cacheCount = cacheCount;
	}
	public static int getCacheSize() {
		return cacheSize;
	}
	public  static void setCacheSize(int cacheSize) {
		RestFileCaches.cacheSize = cacheSize;
	}
	public static String getCachePath() {
		return cachePath;
	}
	public static void setCachePath(String cachePath) {
		RestFileCaches.cachePath = cachePath;
	}
	//系统默认的缓存
	public static RestFileCache getCache(RestFileClient client) {
		int cacheCount = RestFileCaches.cacheCount;
		int cacheSize = RestFileCaches.cacheSize;
		String cachePath = RestFileCaches.cachePath;
		if(cacheCount == 0) cacheCount = FileCaches.getCacheCount();
		if(cacheSize == 0) cacheSize = FileCaches.getCacheSize();
		if(cachePath == null) cachePath = FileCaches.getCachePath();
		RestFileCache cache;
		// Lookup and creation happen under one lock, so concurrent callers for the same client get
		// the same cache instance.
		synchronized(RestFileCaches.class) {
			if(caches == null) caches = new HashMap<>();
			cache = caches.get(client);
			if(cache == null) {
				caches.put(client,cache = new RestFileCache(client,cacheCount,cacheSize,cachePath));
			}
		}
		return cache;
	}
	public static CacheData getCacheData(RestFileClient client,String path) throws Exception {
		return getCache(client).getCacheData(path);
	}
	/**
	 * Does nothing if the client has no cache yet. The entry itself is removed outside the lock.
	 */
	public static void remove(RestFileClient client,String path) {
		RestFileCache cache = null;
		synchronized(RestFileCaches.class) {
			if(caches != null) {
				cache = caches.get(client);
			}
		}
		if(cache != null) cache.remove(path);
	}
}
