package net.galnenia.commons.security;

/**
 * Checked exception of the security utilities: bad encodings, unsupported algorithms and wrapped
 * JCE errors.
 */
public class SecurityUtilException extends Exception {
	private static final long serialVersionUID = 7326650264123019518L;

	/**
	 * No message and no cause; the other constructors carry a message, a cause or both.
	 */
	public SecurityUtilException() {
	}

	public SecurityUtilException(String message) {
		super(message);
	}

	public SecurityUtilException(String message, Throwable cause) {
		super(message, cause);
	}

	public SecurityUtilException(Throwable cause) {
		// As with Exception(Throwable), the message becomes the cause's toString.
		super(cause);
	}
}
