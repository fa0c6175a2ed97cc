package net.galnenia.commons.stringextract;

/**
 * Thrown when a string template cannot be parsed.
 */
public class StringTemplateException extends Exception {
	
	private static final long serialVersionUID = 2917203846616823011L;
	
	/**
	 * Takes only a message; no constructor accepts a cause.
	 */
	public StringTemplateException(String message) {
		super(message);
	}
}
