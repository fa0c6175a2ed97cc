package net.galnenia.commons.pool;

/**
 * Thrown when a pool cannot hand out an object (for example when it is full) or when a job
 * definition is wrong.
 */
public class PoolException extends Exception {
	/**
	 * A fixed serial version, so instances serialize compatibly while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public PoolException(String message) {
		super(message);
	}
}
