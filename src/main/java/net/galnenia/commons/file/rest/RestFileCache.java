/*
 * Fills the generic FileCache from a REST server. Freshness is checked against the server's
 * Last-Modified through a HEAD request. Loading downloads the file with GET into the supplied
 * CacheData.
 */
package net.galnenia.commons.file.rest;

import java.util.Date;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.FileCache;

public class RestFileCache extends FileCache {
	private RestFileClient client;
	public RestFileCache(RestFileClient client,int cacheCount, int cacheSize, String cachePath) {
		super(cacheCount, cacheSize, cachePath);
		this.client = client;
	}
	public RestFileCache(int cacheCount) {
		super(cacheCount);
	}
	@Override
	protected long lastModified(String fileName) throws Exception {
		RestFile restFile = client.getFile(fileName);
		if(restFile != null) {
			Date lastModified = restFile.getLastModified();
			if(lastModified != null) return lastModified.getTime();
		}
		// -1 is returned when the server gives no metadata or no Last-Modified date.
		return -1;
	}
	@Override
	protected long load0(String fileName, CacheData cacheData) throws Exception {
		RestFileData restFileData = client.downFile(fileName);
		IOUtils.copyStream(restFileData.getInputStream(),cacheData);
		cacheData.flushData();
		// The downloaded file's Last-Modified becomes the timestamp recorded for this load.
		return restFileData.getLastModified().getTime();
	}
	

}
