package net.galnenia.commons.pool.database;

/**
 * What a ConnectionPoolFactory needs from the code that creates pools: a log for configuration
 * problems and the default overtime in milliseconds for pools that set none.
 */
public interface ConnectionContainer {

	void log(String s);

	/**
	 * Used for pools whose own properties set no overtime.
	 */
	int getOvertime();
}
