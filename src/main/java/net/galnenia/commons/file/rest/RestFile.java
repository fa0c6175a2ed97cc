package net.galnenia.commons.file.rest;

import java.util.Date;

/**
 * A file or directory on a REST file server, as HEAD headers describe it and as the JSON directory
 * listing carries it.
 */
public class RestFile {
	/**
	 * A plain holder: until a setter runs, directory is false, length is 0, and path, contentType
	 * and lastModified are null. lastModified is stored as passed.
	 */
	private String path;
	private boolean directory;
	private String contentType;
	private long length;
	private Date lastModified;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
}
