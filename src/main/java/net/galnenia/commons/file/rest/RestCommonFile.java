/*
 * Presents one path on a REST file server as a CommonFile. Metadata is fetched lazily with a HEAD
 * request through RestFileClient, and whether the path exists and is a directory is kept in
 * Boolean fields that stay null until known. Children built by list and getSubFile, and parents
 * built by getParent, start with that state already filled in, so later queries need no request.
 * Reads use the shared RestFileCaches cache, or an inner Inputable that also exposes a URL when a
 * redirect is set. Writes check readOnly first and upload with PUT; openOutputStream buffers all
 * data and uploads only when the stream is closed.
 */
package net.galnenia.commons.file.rest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.galnenia.commons.file.CommonFile;
import net.galnenia.commons.file.CommonFileUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.OutputStreamProxy;
import net.galnenia.commons.util.io.RedirectInputable;

public class RestCommonFile implements CommonFile {
	private String path;
	private String name;
	private RestFileClient client;
	private RestFile restFile;
	/**
	 * Metadata of the directory whose listing produced this object; getParent hands it to the
	 * parent. It may be null, and then the parent fetches its own metadata when first asked.
	 */
	private RestFile parentRestFile;
	/**
	 * Together with exists, this is tri-state: null means not asked yet. getRestFile sets both
	 * from the HEAD result or from a not-found response.
	 */
	private Boolean directory;
	private Boolean exists;
	private boolean readOnly;
	/**
	 * Null or empty means reads go through the cache. "true" means the URL uses the client's root.
	 * Any other value is used as the URL prefix in front of path.
	 */
	private String redirect;
	
	/**
	 * Gives callers a direct URL while serving bytes from the cache. It declares RepeatableRead,
	 * which connect0 checks to decide whether content needs buffering.
	 */
	private class RestRedirectInputable implements RedirectInputable,Inputable.RepeatableRead {
		private CacheData cacheData;
		public RestRedirectInputable() {}

		/**
		 * The CacheData is looked up once on first use and then kept, so every later read on this
		 * object reuses the same cached copy.
		 */
		private CacheData getCacheData() throws IOException {
			if(cacheData == null) {
				try {
					cacheData = RestFileCaches.getCacheData(client, path);
				} catch(IOException ex) {
					throw ex;
				} catch(Exception ex) {
					ExceptionUtils.wrapException(ex);
				}
			}
			return cacheData;
		}
		@Override
		public String getURL() {
			// Example: with redirect "true", root R and path "/a/b.txt", the URL is R +
			// "/a/b.txt". With a configured prefix P, it is P + "/a/b.txt". The value comes from
			// the outer field, not from any argument given to getInputable.
			String redirect = RestCommonFile.this.redirect;
			if("true".equals(redirect)) {
				redirect = client.getRoot();//真实存放的文件系统的server
			}
			return redirect + path;//重定向配置的URL
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return getCacheData().getInputStream();
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			getCacheData().writeTo(out);
		}

		@Override
		public void saveAs(String path) throws IOException {
			getCacheData().saveAs(path);
		}

		@Override
		public byte[] getBytes() throws IOException {
			return getCacheData().getBytes();
		}

		@Override
		public long size() throws IOException {
			return getCacheData().size();
		}
	}
	/**
	 * Normalizes to an absolute path with no trailing slash. "docs/a.txt/" becomes "/docs/a.txt"
	 * with name "a.txt". "/" first becomes "" and then "/" again, with an empty name.
	 */
	public RestCommonFile(String path,RestFileClient client,boolean readOnly) {
		if(path.endsWith("/")) path = path.substring(0,path.length() - 1);
		if(!path.startsWith("/")) path = "/" + path;//必须是绝对路径
		this.path = path;
		this.client = client;
		this.readOnly = readOnly;
		int index = path.lastIndexOf('/');
		this.name = path.substring(index + 1);
	}
	
	void setRedirect(String redirect) {
		this.redirect = redirect;
	}
	
	/**
	 * Returns null when the file is absent. The first call sends HEAD and records exists and
	 * directory. A FileNotFoundException, which connect0 raises on a 404, counts as absent, and
	 * once exists is false no further requests are sent.
	 */
	private RestFile getRestFile() throws IOException {
		if(exists != null && !exists) return null;//不存在
		if(restFile == null) {
			try {
				restFile = client.getFile(path);
				if(restFile == null) {//不存在
					exists = false;
					directory = false;
				} else {
					exists = true;
					directory = restFile.isDirectory();
				}
			} catch(FileNotFoundException ex) {
				exists = false;
				directory = false;
			}catch(Exception ex) {//文件找不到时，返回的HTTP结果是404
				if(ex instanceof IOException) {
					throw (IOException)ex;
				} else {
					ExceptionUtils.wrapException(ex);
				}
			}
		}
		return restFile;
	}
	/**
	 * "/a/b" gives "/a". "/a" gives "", which is turned into the root "/".
	 */
	private String getParentPath() {
		int index = path.lastIndexOf('/');
		String parentPath = path.substring(0,index);
		if(parentPath.isEmpty()) parentPath = "/";//根路径
		return parentPath;
	}
	@Override
	public CommonFile getParent() throws IOException {
		if(path.equals("") || path.equals("/")) return null;
		RestCommonFile parent = new RestCommonFile(getParentPath(),client,readOnly);
		// The parent is assumed to be an existing directory because this path was formed under it,
		// so its existence and type are set without a request.
		parent.restFile = parentRestFile;
		parent.exists = true;
		parent.directory = true;
		return parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean exists() throws IOException {
		// A known answer avoids a request; otherwise the HEAD request decides.
		if(exists != null) return exists;
		return getRestFile() != null;
	}

	@Override
	public boolean isDirectory() throws IOException {
		if(exists != null && !exists) return false;
		if(directory != null) return directory;
		RestFile restFile = getRestFile();
		return restFile != null && restFile.isDirectory();
	}

	@Override
	public boolean isFile() throws IOException {
		if(exists != null && !exists) return false;
		if(directory != null) return !directory;
		RestFile restFile = getRestFile();
		return restFile != null && !restFile.isDirectory();
	}

	@Override
	public long lastModified() throws IOException {
		if(exists != null && !exists) return -1;
		RestFile restFile = getRestFile();
		if(restFile != null) return restFile.getLastModified().getTime();
		return -1;
	}

	@Override
	public long length() throws IOException {
		// Missing files and known directories report length 0 without contacting the server.
		if(exists != null && !exists) return 0;
		if(directory != null && directory) return 0;
		RestFile restFile = getRestFile();
		if(restFile != null) return restFile.getLength();
		return 0;
	}

	@Override
	public void createNewFile() throws IOException {
		if(readOnly) CommonFileUtils.readOnly();
		try {
			// A new file is created by sending a PUT with zero bytes of content.
			client.uploadFile(path,new Inputable.ByteInput(new byte[0]));
		} catch(Exception ex) {
			if(ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				ExceptionUtils.wrapException(ex);
			}
		}
	}

	@Override
	public void delete() throws IOException {
		if(readOnly) CommonFileUtils.readOnly();
		// A known-missing file returns without a request. A known type picks rmdir or delete, and
		// an unknown type leaves the choice to the server through deleteOrRmdir.
		if(exists != null && !exists) return;//不存在直接成功退出
		try {
			if(directory != null) {
				if(directory) {
					client.rmdir(path);
				} else {
					client.delete(path);
				}
			} else {//不清楚类型时
				client.deleteOrRmdir(path);//系统自行判断
			}
		} catch(Exception ex) {
			if(ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				ExceptionUtils.wrapException(ex);
			}
		}
	}

	@Override
	public void deleteWithEmptyParent() throws IOException {
		if(readOnly) CommonFileUtils.readOnly();
		if(exists != null && !exists) return;//不存在直接成功退出
		delete();
		String parentPath = getParentPath();
		// getParentPath turns an empty result into "/", which ends with a slash, so the root is
		// never removed. Only the immediate parent is checked, not higher levels.
		if(parentPath.isEmpty() || parentPath.endsWith("/")) return;
		try {
			List<RestFile> files = client.list(parentPath);
			if(files.size() == 0) client.rmdir(parentPath);//父目录为空
		} catch(Exception ex) {
			if(ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				ExceptionUtils.wrapException(ex);
			}
		}
	}

	@Override
	public CommonFile[] list() throws IOException {
		// Returns null rather than an empty array when the path is known to be missing or not a
		// directory. When the state is unknown, the listing request is sent directly.
		if(exists != null && !exists) return null;
		if(directory != null && !directory) return null;
		try {
			List<RestFile> files = client.list(path);
			CommonFile[] subFiles = new CommonFile[files.size()];
			int index = 0;
			String path = this.path;
			// The constructor strips trailing slashes, so only the root "/" already ends with one
			// and receives no extra separator.
			if(!this.path.endsWith("/")) path = this.path + "/";
			for(RestFile file : files) {
				// The server may report full paths, so only the last segment is kept and rebuilt
				// under this path: "/x/y/z.txt" gives "z.txt".
				String fileName = file.getPath();
				int x = fileName.lastIndexOf('/');
				if(x >= 0) fileName = fileName.substring(x + 1);
				RestCommonFile subFile = new RestCommonFile(path + fileName,client,readOnly);
				subFile.restFile = file;
				subFile.parentRestFile = restFile;
				// Children are seeded from the listing, so their exists, isDirectory and length
				// need no request of their own.
				subFile.exists = true;
				subFile.directory = file.isDirectory();
				subFiles[index++] = subFile;
			}
			return subFiles;
		} catch(Exception ex) {
			if(ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				ExceptionUtils.wrapException(ex);
			}
		}
		return null;
	}

	@Override
	public CommonFile getSubFile(String name) throws IOException {
		if(exists != null && !exists) return null;
		if(directory != null && !directory) return null;
		// As in list, the root "/" already ends with a slash, so none is added for it.
		String subPath = path.endsWith("/") ? path + name : path + "/" + name;
		try {
			// A 404 on this HEAD request surfaces as FileNotFoundException and is rethrown by the
			// catch below.
			RestFile restFile = client.getFile(subPath);
			if(restFile == null) return null;
			RestCommonFile subFile = new RestCommonFile(subPath,client,readOnly);
			subFile.restFile = restFile;
			subFile.parentRestFile = this.restFile;
			subFile.exists = true;
			subFile.directory = restFile.isDirectory();
			return subFile;
		} catch(Exception ex) {
			if(ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				ExceptionUtils.wrapException(ex);
			}
		}
		return null;
	}

	@Override
	public void mkdir() throws IOException {
		if(readOnly) CommonFileUtils.readOnly();
		try {
			client.mkdir(path);
		} catch(Exception ex) {
			if(ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				ExceptionUtils.wrapException(ex);
			}
		}
	}

	@Override
	public void mkdirs() throws IOException {
		if(readOnly) CommonFileUtils.readOnly();
		try {
			client.mkdirs(path);
		} catch(Exception ex) {
			if(ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				ExceptionUtils.wrapException(ex);
			}
		}
	}

	@Override
	public InputStream openInputStream() throws IOException {
		// Passing null skips the redirect, so this stream always reads from the cache.
		return getInputable(null).getInputStream();
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		if(readOnly) CommonFileUtils.readOnly();
		try {
			// Parent directories are created before any data is written.
			client.mkdirs(getParentPath());
			CacheData cacheData = new CacheData();
			// Written bytes accumulate in CacheData, and nothing reaches the server until close.
			// Close sends the PUT, and its finally block clears the buffer whether or not the
			// upload succeeds.
			return new OutputStreamProxy(cacheData) {
				@Override
				public void close() throws IOException {
					super.close();
					try {
						cacheData.flushData();
						client.uploadFile(path,cacheData);
					} catch(IOException ex) {
						throw ex;
					} catch(Exception ex) {
						ExceptionUtils.wrapException(ex);
					} finally {
						cacheData.clear();
					}
				}
			};
		} catch(IOException ex) {
			throw ex;
		} catch(Exception ex) {
			ExceptionUtils.wrapException(ex);
		}
		return null;
	}
	@Override
	public Inputable getInputable() throws IOException {
		return getInputable(redirect);//默认重定向
	}

	/**
	 * The argument only chooses between the two paths. Empty returns the cached data directly, so
	 * repeated reads avoid new HTTP connections. Non-empty returns the wrapper, whose URL uses the
	 * redirect field.
	 */
	public Inputable getInputable(String redirect) throws IOException {
		if(StringUtils.isEmpty(redirect)) {
			//返回带缓存的输入流，这样不用每次都去连接HTTP服务器
			try {
				return RestFileCaches.getCacheData(client,path);
			} catch(IOException ex) {
				throw ex;
			} catch(Exception ex) {
				ExceptionUtils.wrapException(ex);
			}
			return null;
		} else {
			return new RestRedirectInputable();
		}
	}
	@Override
	public InputFile getInputFile() throws IOException {
		// Pairs the content, chosen by the redirect setting, with this file's name.
		return new InputFile(getInputable(),name);
	}
	@Override
	public void upload(Inputable inputable) throws IOException {
		if(readOnly) CommonFileUtils.readOnly();
		try {
			client.uploadFile(path,inputable);
		} catch(Exception ex) {
			if(ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				ExceptionUtils.wrapException(ex);
			}
		}
	}

	@Override
	public void upload(byte[] bs) throws IOException {
		upload(new Inputable.ByteInput(bs));
	}

	@Override
	public void upload(InputStream in) throws IOException {
		// connect0 copies any content that isn't RepeatableRead into a temporary buffer, so
		// Content-Length can be sent.
		upload(new Inputable.StreamInput(in));
	}

	
	

}
