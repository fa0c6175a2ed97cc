/*
 * Supplies FileCache with modification times and contents of remote files, borrowing a client from
 * the given pool for each call and closing it in finally, which for these pooled clients releases
 * it back.
 */
package net.galnenia.commons.ftpclient;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.FileCache;

public class FtpFileCache extends FileCache{
	private FtpClientPool pool;

	public FtpFileCache(FtpClientPool pool, int cacheCount, int cacheSize, String cachePath){
		super(cacheCount, cacheSize, cachePath);
		this.pool = pool;
	}

	public FtpFileCache(FtpClientPool pool, int cacheCount){
		super(cacheCount);
		this.pool = pool;
	}

	@Override
	protected long lastModified(String path) throws Exception{
		FtpClient ftpClient = null;
		try{
			ftpClient = pool.get();
			FtpFile ftpFile = ftpClient.getFtpFile(path);
			if(ftpFile == null){
				// -1 is returned when getFtpFile finds nothing for the path.
				return -1;
			}
			return ftpFile.getLastModified();
		}finally{
			IOUtils.close(ftpClient);
		}
	}

	@Override
	protected long load0(String path, CacheData cacheData) throws Exception{
		FtpClient ftpClient = null;
		try{
			ftpClient = pool.get();
			ftpClient.retrive(path, cacheData);
			// The result is -1 whatever was retrieved.
			return -1;
		}finally{
			IOUtils.close(ftpClient);
		}
	}
}
