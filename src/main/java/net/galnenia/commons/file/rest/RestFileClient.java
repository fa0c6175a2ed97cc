/*
 * Base HTTP client for a REST file server at root. Each path is encoded segment by segment,
 * appended to root, and sent with HEAD, GET, PUT or DELETE. connect0 is the single place that sets
 * Content-Length and writes the body, and it calls initConnection just before connecting. It turns
 * a 404 on a body-less GET or HEAD into FileNotFoundException, and any other error with a body
 * into UtilException. File metadata is read from response headers. Subclasses supply directory
 * detection, listing and the directory operations.
 */
package net.galnenia.commons.file.rest;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilException;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;

public abstract class RestFileClient {
	protected String root;//如：http://127.0.0.1:8080/files

	public String getRoot() {
		return root;
	}

	/**
	 * Hook that runs after Content-Length is set and before connect, so subclasses can add request
	 * headers. Any content passed here is already repeatable.
	 */
	protected void initConnection(HttpURLConnection con,URL url,String method,String contentType,Inputable content) throws Exception {}
	protected abstract boolean isDirectory(HttpURLConnection con);
	
	public HttpURLConnection connect(String path,String method,Inputable content,String contentType) throws Exception {
		//按路径逐段编码，保留分隔符/
		String[] ss = path.split("/");
		StringBuilder builder = new StringBuilder();
		boolean b = false;
		for(String s : ss) {
			if(b) builder.append("/");
			else {
				b = true;
			}
			builder.append(WebUtils.encode(s));
		}
		String url = root + builder;
		return connect0(url,method,content,contentType);
	}
	public HttpURLConnection connect0(String url,String method,Inputable content,String contentType) throws Exception {
		URL url1 = new URL(url);
		HttpURLConnection con = (HttpURLConnection)url1.openConnection();
		con.setDoInput(true);
		con.setRequestMethod(method);
		if(!StringUtils.isEmpty(contentType)) {
			con.addRequestProperty("Content-Type",contentType);
		}
		CacheData cacheData = null;
		try {
			if(content != null) {
				// Content that can't be read twice is copied into a temporary CacheData. This
				// gives its size for Content-Length and lets it be written after connecting. The
				// finally block clears that buffer.
				if(!(content instanceof Inputable.RepeatableRead)) {
					cacheData = new CacheData();
					content.writeTo(cacheData);
					cacheData.flushData();
					content = cacheData;
				}
				con.addRequestProperty("Content-Length",Long.toString(content.size()));
			}
			initConnection(con,url1,method,contentType,content);
			if(content != null) {
				con.setDoOutput(true);
			}
			con.connect();
			if(content != null) {
				OutputStream out = con.getOutputStream();
				content.writeTo(out);
				out.flush();
			}
			int code = con.getResponseCode();
			// Only a body-less GET or HEAD maps a 404 to not found; other 404s fall through to the
			// general error check.
			if(("GET".equals(method) || "HEAD".equals(method)) && content == null && code == 404) {//文件找不到
				throw new FileNotFoundException(url);
			}
			// When an error response has no error stream, no exception is raised here and the
			// connection is returned to the caller.
			if(code >= 400) {//其他错误
				InputStream errorStream = con.getErrorStream();
				if(errorStream != null) {//读取错误消息
					String error = new String(IOUtils.streamToBytes(errorStream));
					throw new UtilException(error);
				}
			}
		} finally {
			if(cacheData != null) cacheData.clear();
		}
		return con;
	}
	protected Date parseDate(String date) throws ParseException {
		// Parses the HTTP Last-Modified format in an English locale so day and month names match.
		// A new formatter is made on each call, so no instance is shared between threads.
		String format = "E, dd MMM yyyy HH:mm:ss Z";
		SimpleDateFormat sf = new SimpleDateFormat(format,Locale.ENGLISH);
		return sf.parse(date);
	}
	/**
	 * Headers that are absent leave the matching RestFile fields unset.
	 */
	protected void getFile(HttpURLConnection con,RestFile restFile) throws Exception {
		String lastModified = con.getHeaderField("Last-Modified");
		String contentLength = con.getHeaderField("Content-Length");
		String contentType = con.getHeaderField("Content-Type");
		restFile.setContentType(contentType);
		if(!StringUtils.isEmpty(contentLength)) restFile.setLength(Long.parseLong(contentLength));
		if(!StringUtils.isEmpty(lastModified)) restFile.setLastModified(parseDate(lastModified));
		restFile.setDirectory(isDirectory(con));
	}
	/**
	 * Never returns null: a missing path surfaces as FileNotFoundException from connect.
	 */
	public RestFile getFile(String path) throws Exception {
		HttpURLConnection con = connect(path,"HEAD",null,null);
		RestFile restFile = new RestFile();
		getFile(con,restFile);
		restFile.setPath(path);
		return restFile;
	}
	public RestFileData downFile(String path) throws Exception {
		HttpURLConnection con = connect(path,"GET",null,null);
		RestFileData f = new RestFileData();
		getFile(con,f);
		f.setPath(path);
		// The response stream is left open for the caller, who reads the body from it.
		f.setInputStream(con.getInputStream());
		return f;
	}
	public void uploadFile(String path,Inputable content,String contentType) throws Exception {
		// With no explicit type, the type comes from the extension: "/a/report.pdf" gives "pdf",
		// which is looked up in Mime. Without an extension, no Content-Type header is sent.
		if(StringUtils.isEmpty(contentType)) {
			//根据路径取ContentType
			int index = path.lastIndexOf('/');
			String fileName;
			if(index >= 0) fileName = path.substring(index + 1);
			else fileName = path;
			String extName = IOUtils.getExtName(fileName);
			if(!StringUtils.isEmpty(extName)) {//如果有扩展名根据扩展表给出类型
				contentType = Mime.getContentTypeForExt(extName);
			}
		}
		HttpURLConnection con = connect(path,"PUT",content,contentType);
		//读完响应内容
		IOUtils.streamToBytes(con.getInputStream());
	}
	public void uploadFile(String path,Inputable content) throws Exception {
		uploadFile(path,content,null);
	}
	public void delete(String path) throws Exception {
		HttpURLConnection con = connect(path,"DELETE",null,null);
		// HttpURLConnection.getInputStream throws for 4xx and 5xx codes, so failures without an
		// error body still raise an exception here.
		IOUtils.streamToBytes(con.getInputStream());
	}
	public abstract List<RestFile> list(String path) throws Exception;
	public abstract void mkdir(String path) throws Exception;
	public abstract void mkdirs(String path) throws Exception;
	public abstract void rmdir(String path) throws Exception;
	public abstract void deleteOrRmdir(String path) throws Exception;

	

}
