/*
 * Gives a job's next run time and advances it with next().
 */
package net.galnenia.commons.pool.job;

public interface Trigger {
	long getNextTime();

	long getLeft();

	long getRight();

	boolean next();
}
