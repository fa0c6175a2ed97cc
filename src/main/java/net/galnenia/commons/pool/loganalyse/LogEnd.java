/*
 * Shared marker that a parser returns to close the current log group.
 */
package net.galnenia.commons.pool.loganalyse;

public class LogEnd {

	public static final LogEnd INSTANCE = new LogEnd();

	private LogEnd() {
	}
}
