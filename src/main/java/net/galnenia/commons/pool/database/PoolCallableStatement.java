/*
 * Wraps a driver CallableStatement for a PoolConnection. A concrete subclass is generated once, at
 * class load, by ClassProxy with a DelegateProxy naming getCallableStatement(). Every wrapper is
 * then built through that subclass's (CallableStatement, String, PoolConnection) constructor in
 * createStatement.
 */
package net.galnenia.commons.pool.database;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.SQLException;

import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.aop.proxy.DelegateProxy;
import net.galnenia.commons.util.ExceptionUtils;

public abstract  class PoolCallableStatement extends PoolPreparedStatement implements CallableStatement {

	private static Constructor<? extends PoolCallableStatement> callableStatementConstructor;

	static {
		try {
			ClassProxy proxy = new ClassProxy();
			proxy.setMethodProxys(new DelegateProxy("getCallableStatement()"));
			Class<? extends PoolCallableStatement> callableStatementClass = proxy.generateClass(PoolCallableStatement.class);

			callableStatementConstructor = callableStatementClass.getConstructor(CallableStatement.class, String.class, PoolConnection.class);
			callableStatementConstructor.setAccessible(true);
		} catch (Exception ex) {
			ExceptionUtils.wrapException(ex);
		}
	}

	public PoolCallableStatement(CallableStatement statement, String sql, PoolConnection connection) {
		super(statement, sql, connection);
	}

	/**
	 * Narrows the inherited statement field, which holds the CallableStatement passed to the
	 * constructor.
	 */
	final protected CallableStatement getCallableStatement() {
		return (CallableStatement)statement;
	}

	@Override
	final CallableStatement newStatement() throws SQLException {
		connection.setLastSql(sql);
		CallableStatement callableStatement = connection.getConnection().prepareCall(sql, statement.getResultSetType(), statement.getResultSetConcurrency());

		return callableStatement;
	}

	public static PoolCallableStatement createStatement(CallableStatement statement, String sql, PoolConnection connection) {
		try {
			// Registering the raw statement before wrapping lets PoolConnection.clear close it and
			// log its origin if the caller never closes it.
			connection.addStatement(statement);
			return callableStatementConstructor.newInstance(statement, sql, connection);
		} catch (Exception ex) {
			// After wrapException handles a reflection failure the method ends with null, and the
			// raw statement stays registered with the connection.
			ExceptionUtils.wrapException(ex);
			return null;
		}
	}
}
