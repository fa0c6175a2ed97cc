package net.galnenia.commons.pool.database;

import java.util.Properties;

/**
 * Creates a connection pool from the properties "&lt;name&gt;.xxx" of one pool; the caller starts
 * it with init().
 */
public interface ConnectionPoolFactory {

	ConnectionPool createPool(Properties properties, String name, ConnectionContainer container) throws Exception;
}
