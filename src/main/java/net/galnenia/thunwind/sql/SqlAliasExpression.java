/*
 * Wraps a value expression with an optional column alias from a select item. It renders as
 * "expression as alias", with the alias passed through the dialect's keyword wrapping, and passes
 * type, link parameters and alias name through from the inner expression.
 */
package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.dialect.Dialect;

public class SqlAliasExpression extends ValueSqlExpression {
	private ValueSqlExpression expression;
	private String alias;
	
	public SqlAliasExpression(ValueSqlExpression expression, String alias) throws GrammarException {
		// A wildcard name such as "t.*" cannot take an alias, so it is rejected while the query is
		// being built.
		if(expression instanceof SqlName && ((SqlName)expression).getName().endsWith("*"))
			throw new GrammarException(expression + " can not has alias");
		
		this.expression = expression;
		this.alias = alias;
	}

	public ValueSqlExpression getExpression() {
		return expression;
	}

	public String getAlias() {
		return alias;
	}
	@Override
	public String toString() {
		return alias == null ? 
				expression.toString() : 
				expression + " " + alias;
	}
	
	@Production(left="<select item>", rights={"<expression>", "<select alias>"})
	public static ValueSqlExpression createSelectItem(ValueSqlExpression expression, SqlName alias) throws GrammarException {
		// Without an alias the bare expression is returned, so a wrapper exists only when there is
		// a name to carry.
		return alias == null ? expression : new SqlAliasExpression(expression, alias.getName());
	}
	
	@Override
	public String createSql(SqlMakeContext context) throws PersistenceException {
		// Render-time and parse-time output use the same format; only the context type differs.
		String sql = expression.getValueSql(context);
		if(alias == null)
			return sql;
		else {
			Dialect dialect = context.getDialect();
			PersistenceManager manager = context.getManager();
			
			return sql + " as " + dialect.warpKeyWord(alias, manager);
		}
	}
	@Override
	protected String createTempSql(SqlParseContext context) throws PersistenceException {
		String sql = expression.getValueSql(context);
		if(alias == null)
			return sql;
		else {
			Dialect dialect = context.getDialect();
			PersistenceManager manager = context.getManager();
			
			return sql + " as " + dialect.warpKeyWord(alias, manager);
		}
	}
	
	@Override
	public Class getType() {
		return expression.getType();
	}
	
	@Override
	public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
		expression.initLinkParameters(tableToParameter, context);
	}
	
	@Override
	public String getAliasName() {
		return alias;
	}
}
