/*
 * IOException for FTP failures: errorCode holds the reply code when built from a reply or a code
 * and stays 0 otherwise. The message is "code:text", with the command appended, e.g. reply 550
 * "Not found" for "DELE a.txt" gives "550:Not found DELE a.txt".
 */
package net.galnenia.commons.ftpclient;

import java.io.IOException;

public class FtpClientException extends IOException {

	private static final long serialVersionUID = 6464654264150555155L;

	private int errorCode;

	public FtpClientException() {
		super();
	}

	public FtpClientException(FtpResponse response) {
		this(response.getReply(), response.getMessage());
	}

	public FtpClientException(FtpResponse response, String cmd) {
		this(response.getReply(), response.getMessage() + " " + cmd);
	}

	public FtpClientException(String message) {
		super(message);
	}

	public FtpClientException(int errorCode, String message) {
		super(errorCode + ":" + message);
		this.errorCode = errorCode;
	}

	public FtpClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public FtpClientException(Throwable cause) {
		super(cause);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
