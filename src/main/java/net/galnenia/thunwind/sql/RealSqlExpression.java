/*
 * Caches the parse-time SQL from initSql in tempSql; getSql returns that cache when it is non-null
 * and otherwise builds the SQL through createSql on each call, so the cache only takes effect
 * after initSql has run.
 */
package net.galnenia.thunwind.sql;

import net.galnenia.thunwind.PersistenceException;

public abstract class RealSqlExpression extends SqlExpression{

	protected String tempSql;
	
	
	@Override
	public String getSql(SqlMakeContext context) throws PersistenceException {
		return tempSql == null ? createSql(context) : tempSql;
	}
	@Override
	public String initSql(SqlParseContext context) throws PersistenceException {
		tempSql = createTempSql(context);
		return tempSql;
	}
	
	protected abstract String createSql(SqlMakeContext context) throws PersistenceException;
	
	protected abstract String createTempSql(SqlParseContext context) throws PersistenceException;
	
	
	
}
