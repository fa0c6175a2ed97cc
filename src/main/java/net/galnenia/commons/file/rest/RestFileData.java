package net.galnenia.commons.file.rest;

import java.io.InputStream;

/**
 * A downloaded file: its metadata and the open response stream, which the caller reads and closes.
 */
public class RestFileData extends RestFile {
	/**
	 * Null until set; once the caller has read and closed it, it is spent.
	 */
	private InputStream inputStream;

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
}
