/*
 * Unchecked exception for the page layer, offering the four usual RuntimeException constructor
 * forms with optional message and cause.
 */
package net.galnenia.arachne;

public class PageRuntimeException extends RuntimeException {
	private static final long serialVersionUID=-8785245163119088128L;
	
	public PageRuntimeException() {
		super();
	}
	
	public PageRuntimeException(String message) {
		super(message);
	}
	
	public PageRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public PageRuntimeException(Throwable cause) {
		super(cause);
	}
	
}
