package net.galnenia.commons.ftpclient;

/**
 * One entry of a directory listing: its name, whether it is a directory, its size in bytes and its
 * last modification time in milliseconds.
 */
public class FtpFile {
	
	/**
	 * All fields keep Java defaults until set: a null name, false for directory, and 0 for length
	 * and lastModified.
	 */
	private String name;
	private boolean directory;
	private long length;
	private long lastModified;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isDirectory() {
		return directory;
	}
	
	public void setDirectory(boolean directory) {
		this.directory = directory;
	}
	
	public long getLength() {
		return length;
	}
	
	public void setLength(long length) {
		this.length = length;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
