package net.galnenia.commons.pool.database;

import java.sql.Connection;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.log.SimpleLog;
import net.galnenia.commons.pool.Pool;

/**
 * A pool of JDBC connections in thread mode: a thread that takes a connection again before
 * closing the first one gets the same connection. Each pooled object is a PoolConnection over the
 * connection that the subclass opens; returning it closes its left-open statements and ends its
 * transaction. init() starts the pool and makes it reachable by name through DefaultConnection.
 */
public abstract class ConnectionPool extends Pool<Connection> {
	/**
	 * Seconds a connection may take to answer the availability check.
	 */
	private static final int CHECK_TIMEOUT = 5;

	private final String databaseType;
	private String testSql;
	private boolean logSql;

	protected ConnectionPool(String name, String databaseType) {
		super(name, true);
		this.databaseType = databaseType;
		// As for FTP client pools, the pool logs only to a log provider that has been set.
		Log log = LogManager.getLog(ConnectionPool.class);
		// LogManager returns SimpleLog.INSTANCE only while no provider is set. In that case setLog
		// is not called and the pool keeps its own log.
		if (log != SimpleLog.INSTANCE) {
			setLog(log);
		}
	}

	/**
	 * Opens a new physical connection.
	 */
	protected abstract Connection createConnection() throws Exception;

	@Override
	protected final Connection createObject() throws Exception {
		// Every pooled object is made here, which is what lets the casts below assume
		// PoolConnection.
		return PoolConnection.create(createConnection(), this);
	}

	/**
	 * Closes the physical connection. Closing the PoolConnection itself would only return it to
	 * the pool.
	 */
	@Override
	protected final void freeObject(Connection obj) throws Exception {
		((PoolConnection) obj).getConnection().close();
	}

	@Override
	protected final void clear(Connection obj) throws Exception {
		((PoolConnection) obj).clear();
	}

	@Override
	public boolean isAvailable(Connection obj) {
		// The check may wait up to CHECK_TIMEOUT seconds per connection.
		return ((PoolConnection) obj).isAvailable(CHECK_TIMEOUT);
	}

	/**
	 * e.g. "postgresql" or "oracle"; chooses the test query when the driver cannot check a
	 * connection itself.
	 */
	public String getDatabaseType() {
		return databaseType;
	}

	/**
	 * The query that checks a connection; null chooses one by database type.
	 */
	public String getTestSql() {
		return testSql;
	}

	public void setTestSql(String testSql) {
		this.testSql = testSql;
	}

	/**
	 * Whether each statement and its time are written to the pool log.
	 */
	public boolean isLogSql() {
		return logSql;
	}

	public void setLogSql(boolean logSql) {
		this.logSql = logSql;
	}

	public void debug(String s) {
		log(s);
	}

	@Override
	public void setOvertime(int overtime) {
		super.setOvertime(overtime);
	}

	@Override
	public void init() throws Exception {
		// Started before it is registered, so a lookup by name never finds a pool that is not yet
		// running.
		super.init();
		// A pool with the same name replaces the one registered before.
		DefaultConnection.addPool(this);
	}
}
