package net.galnenia.commons.ftpclient;

/**
 * One reply line of the FTP control connection: a three digit reply code, then a space or a dash,
 * then the message text.
 */
public class FtpResponse {
	
	private int reply;
	private String message;
	
	/**
	 * A line that does not start with a three digit code keeps reply 0 and the whole line as its
	 * message, so it is neither positive completion nor positive intermediate.
	 */
	public FtpResponse(String line) {
		// All three leading characters must be digits; "227 Entering" gives reply 227.
		if (line.length() >= 3 && Character.isDigit(line.charAt(0)) && Character.isDigit(line.charAt(1)) && Character.isDigit(line.charAt(2)))
		{
			this.reply = Integer.parseInt(line.substring(0, 3));
			// Character 3, a space or a dash, is skipped; "226" and "226 " both give an empty
			// message.
			this.message = line.length() > 4 ? line.substring(4).trim() : "";
		}
		else
		{
			// reply stays 0.
			this.message = line;
		}
	}
	
	public int getReply() {
		return reply;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * 2xx: the requested action has been completed.
	 */
	public boolean isPositiveCompletion() {
		return this.reply >= 200 && this.reply < 300;
	}
	
	/**
	 * 3xx: the command was accepted and the server waits for a further command.
	 */
	public boolean isPositiveIntermediate() {
		return this.reply >= 300 && this.reply < 400;
	}
}
