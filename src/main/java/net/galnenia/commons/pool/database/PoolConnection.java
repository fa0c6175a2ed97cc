/*
 * Wraps a physical JDBC Connection that a ConnectionPool hands out, through a subclass generated
 * at class load whose delegation targets the connection field; create is the factory. Statements
 * made through it are wrapped and registered together with the stack trace where they were made.
 * The last prepared SQL is kept so getLastState can report it. close hands the wrapper back to
 * pool.release, and clear resets it for reuse: it closes leftover statements, commits, and
 * restores auto-commit and the default isolation level.
 */
package net.galnenia.commons.pool.database;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.aop.proxy.DelegateProxy;
import net.galnenia.commons.pool.PoolObject;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;

@SuppressWarnings({"ConstantConditions", "UnusedDeclaration"})
abstract public class PoolConnection implements Connection,PoolObject {
	// Pairs a registered statement with the stack captured when it was registered, so clear can
	// log where a leaked statement was created.
	final private static class StatementStruct {
		private StackTraceElement[] ste;
		private Statement statement;

		private StatementStruct(Statement statement) {
			this.statement = statement;
			this.ste = ExceptionUtils.getStackTrace();
		}
	}

	// Constructor of the generated subclass; create uses it for every instance.
	private static Constructor<? extends PoolConnection> constructor;

	static {
		try {
			ClassProxy proxy = new ClassProxy();
			proxy.setMethodProxys(new DelegateProxy("connection"));

			Class<? extends PoolConnection> connectionClass = proxy.generateClass(PoolConnection.class);
			constructor = connectionClass.getConstructor(Connection.class, ConnectionPool.class);
			constructor.setAccessible(true);
		} catch (Exception ex) {
			ExceptionUtils.wrapException(ex);
		}
	}

	// Statements registered through addStatement and not yet removed by clearStatement or clear.
	private final List<StatementStruct> statements = new ArrayList<StatementStruct>();

	protected Connection connection;

	private ConnectionPool pool;

	private String lastSql;

	// False from setLastSql until setLastSqlFinish; getLastState reports it as executing or
	// finish.
	private boolean lastSqlFinish;

	public PoolConnection(Connection connection, ConnectionPool pool) {
		this.connection = connection;
		this.pool = pool;
	}

	// Returns the physical connection, which statement wrappers use to reopen statements.
	final public Connection getConnection() {
		return connection;
	}

	final public void addStatement(Statement statement) {
		statements.add(new StatementStruct(statement));
	}

	final public void setLastSql(String lastSql) {
		this.lastSql = lastSql;
		this.lastSqlFinish = false;
	}

	final public void setLastSqlFinish() {
		this.lastSqlFinish = true;
	}

	// Matches by identity, not equals, and removes only the first match; the break keeps the index
	// loop valid after removal, and an unknown statement is ignored.
	final public void clearStatement(Statement statement) {
		int n = statements.size();
		for (int i = 0; i < n; i++) {
			if (statements.get(i).statement == statement) {
				statements.remove(i);
				break;
			}
		}
	}

	// Prepares the connection for its next borrower; every statement still registered here counts
	// as not closed by its user.
	final public void clear() throws SQLException {
		int n = statements.size();
		if (n > 0) {
			for (StatementStruct struct : statements) {
				try {
					struct.statement.close();
				} catch (Throwable ex) {//如有异常 则忽略
				}
				// The log runs even when close failed, so every leftover statement is reported
				// with the stack where it was registered.
				this.pool.log("statement is not closed:", struct.ste);
			}
			statements.clear();
		}

		// Pending work is committed before auto-commit is restored; any failure here is swallowed
		// so lastSql is still cleared.
		try {
			if (!connection.getAutoCommit()) {
				connection.commit();
				connection.setAutoCommit(true);
			}
			// Resets isolation to the driver's reported default, undoing any change a borrower
			// made.
			connection.setTransactionIsolation(connection.getMetaData().getDefaultTransactionIsolation());
		} catch (Throwable ex) {
		}

		lastSql = null;
	}

	final public String getDatabaseType() {
		return pool.getDatabaseType();
	}

	final public String getConnectionPool() {
		return pool.getName();
	}

	final public ConnectionPool getPool() {
		return pool;
	}

	// Uses the same check as isAvailable; the timeout is passed through unchanged.
	@Override
	final public boolean isValid(int timeout) throws SQLException {
		return isAvailable(timeout);
	}

	/**
	 * 检查连接是否可用
	 */
	final public boolean isAvailable(int timeOut) {
		Statement statement = null;
		ResultSet rs = null;

		try {
			// A closed connection is reported unusable without any further query.
			if (connection.isClosed()) {
				return false;
			}

			// Any Throwable from the driver's isValid, not just SQLException, falls back to
			// running a test query.
			try {
				return connection.isValid(timeOut);
			} catch (Throwable ex) {
				//a query guaranteed to return one row.

				String testSql = pool.getTestSql();
				// The pool's configured test SQL wins; otherwise the database type picks one, e.g.
				// "oracle10" matches the prefix "oracle" and gets "select 1 from dual". access,
				// hsql and h2 match only exactly.
				if (testSql == null) {
					String databaseType = getDatabaseType();
					if (databaseType.startsWith("oracle")) {
						testSql = "select 1 from dual";
					} else if (databaseType.startsWith("sqlserver")) {
						testSql = "select 1";
					} else if (databaseType.equals("access")) {
						testSql = "select 1";
					} else if (databaseType.startsWith("db2")) {
						testSql = "values 1";
					} else if (databaseType.startsWith("derby")) {
						testSql = "values 1";
					} else if (databaseType.startsWith("mysql")) {
						testSql = "select 1";
					} else if (databaseType.startsWith("postgresql")) {
						testSql = "select 1";
					} else if (databaseType.equals("hsql") || databaseType.equals("h2")) {
						testSql = "call 1";
					}
				}

				// For a type with no known test query nothing runs and the connection is assumed
				// usable.
				if (testSql != null) {
					statement = connection.createStatement();
					rs = statement.executeQuery(testSql);
				}

				// Reached only when the test query ran without throwing.
				return true;
			}
		} catch (SQLException ex) {
			return false;
		} finally {
			// Closes the result set and statement only when the fallback query created them.
			IOUtils.close(rs, statement);
		}
	}

	// Plain statements have no SQL yet, so lastSql is left as it was.
	@Override
	final public Statement createStatement() throws SQLException {
		return PoolStatement.createStatement(connection.createStatement(), this);
	}

	@Override
	final public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return PoolStatement.createStatement(connection.createStatement(resultSetType, resultSetConcurrency), this);
	}

	@Override
	final public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return PoolStatement.createStatement(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this);
	}

	@Override
	final public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Each prepare or call variant records its SQL before the driver call, so a failure during
		// preparation still shows it as executing.
		this.setLastSql(sql);
		return PoolPreparedStatement.createStatement(connection.prepareStatement(sql), sql, this);
	}

	@Override
	final public CallableStatement prepareCall(String sql) throws SQLException {
		this.setLastSql(sql);
		return PoolCallableStatement.createStatement(connection.prepareCall(sql), sql, this);
	}

	@Override
	final public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		this.setLastSql(sql);
		return PoolPreparedStatement.createStatement(connection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql, this);
	}

	@Override
	final public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		this.setLastSql(sql);
		return PoolCallableStatement.createStatement(connection.prepareCall(sql, resultSetType, resultSetConcurrency), sql, this);
	}

	@Override
	final public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		this.setLastSql(sql);
		return PoolPreparedStatement.createStatement(
				connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this);
	}

	@Override
	final public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		this.setLastSql(sql);
		return PoolCallableStatement.createStatement(
				connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this);
	}

	@Override
	final public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		this.setLastSql(sql);
		return PoolPreparedStatement.createStatement(connection.prepareStatement(sql, autoGeneratedKeys), sql, this);
	}

	@Override
	final public PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException {
		this.setLastSql(sql);
		return PoolPreparedStatement.createStatement(connection.prepareStatement(sql, columnIndexes), sql, this);
	}

	@Override
	final public PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLException {
		this.setLastSql(sql);
		return PoolPreparedStatement.createStatement(connection.prepareStatement(sql, columnNames), sql, this);
	}

	// Returns the wrapper to the pool instead of closing the physical connection.
	@Override
	final public void close() throws SQLException {
		pool.release(this);
	}

	// E.g. after prepareStatement("select 1") this gives "executing:select 1", and after
	// setLastSqlFinish, "finish:select 1"; it is null after clear.
	@Override
	final public String getLastState() {
		if (lastSql == null) {
			return null;
		} else if (lastSqlFinish) {
			return "finish:" + lastSql;
		} else {
			return "executing:" + lastSql;
		}
	}

	// Reports the JDBC interface type rather than the generated wrapper class.
	@Override
	final public Class getRealClass() {
		return Connection.class;
	}

	@Override
	final public String toString() {
		return "pool:" + connection;
	}

	// Builds instances through the generated subclass, since this class is abstract.
	static PoolConnection create(Connection connection, ConnectionPool pool) throws Exception {
		return constructor.newInstance(connection, pool);
	}
}
