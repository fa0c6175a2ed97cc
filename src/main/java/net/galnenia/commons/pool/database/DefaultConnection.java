package net.galnenia.commons.pool.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connections by pool name, from the connection pools that have been started.
 */
public final class DefaultConnection {
	/**
	 * Concurrent, so pools can register while other threads take connections.
	 */
	private static final Map<String, ConnectionPool> POOLS = new ConcurrentHashMap<String, ConnectionPool>();

	private DefaultConnection() {
	}

	static void addPool(ConnectionPool pool) {
		POOLS.put(pool.getName(), pool);
	}

	/**
	 * Takes a connection from the named pool; closing it returns it to the pool.
	 */
	public static Connection getConnection(String pool) throws Exception {
		// Names are matched exactly. An unknown name, or a pool not yet started, gives
		// SQLException.
		ConnectionPool connectionPool = POOLS.get(pool);
		if (connectionPool == null) {
			throw new SQLException("connection pool " + pool + " is not started");
		}
		return connectionPool.get();
	}
}
