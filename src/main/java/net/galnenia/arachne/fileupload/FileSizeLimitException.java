/*
 * Signals an upload larger than the configured limit and keeps both byte counts for callers.
 */
package net.galnenia.arachne.fileupload;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.MessageException;

public class FileSizeLimitException extends MessageException {

	private static final long serialVersionUID = 7605484686131604342L;

	private long size;
	private long limit;
	
	public FileSizeLimitException(long size, long limit) {
		// The message gets the readable limit first and the actual size second.
		super("cyan.fileupload.fileLimitExceeded",IOUtils.getSizeString(limit),IOUtils.getSizeString(size));
		this.size=size;
		this.limit=limit;
	}
	public long getLimit() {
		return limit;
	}
	public long getSize() {
		return size;
	}
}
