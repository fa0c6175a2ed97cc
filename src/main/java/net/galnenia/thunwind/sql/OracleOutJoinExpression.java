/*
 * Wraps a column name so it renders with the "(+)" suffix marking an Oracle outer join, in both
 * parse-time and run-time SQL. Its type and link parameters come unchanged from the wrapped name,
 * and a null rendering stays null.
 */
package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;

public class OracleOutJoinExpression extends ValueSqlExpression{
	/**
	 * Shared expression list holding a single "+" name.
	 */
	public static final SqlExpressionList PLUSSIGN = new SqlExpressionList(new SqlName("+"));
	
	private SqlName name;

	public OracleOutJoinExpression(SqlName name) {
		super();
		this.name = name;
	}

	@Override
	public Class getType() {
		return name.getType();
	}

	@Override
	public void initLinkParameters(Map<String, List<Set<String>>> tableToParamerter, SqlParseContext context) {
		name.initLinkParameters(tableToParamerter, context);
	}

	@Override
	protected String createSql(SqlMakeContext context) throws PersistenceException {
		// The runtime rendering appends the (+) marker as createTempSql does.
		String sql = name.createSql(context);
		return sql == null ? null : sql + "(+)";
	}

	@Override
	protected String createTempSql(SqlParseContext context) throws PersistenceException {
		String sql = name.createTempSql(context);
		return sql  == null ? null : sql + "(+)";
	}

	
	
}
