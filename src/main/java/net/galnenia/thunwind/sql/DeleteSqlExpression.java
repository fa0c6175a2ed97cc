/*
 * Represents a parsed delete statement holding the target table, an optional alias and the where
 * condition, and renders them to SQL through the dialect. RealSqlExpression runs createTempSql at
 * parse time and keeps its result, and it calls createSql at execution only when that cached text
 * is null.
 */
package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.dialect.Dialect;

public class DeleteSqlExpression extends RealSqlExpression {

	private String table;
	private String aliasName;
	private ValueSqlExpression where;
	
	
	public String getTable() {
		return table;
	}
	
	public String getAliasName() {
		return aliasName;
	}

	public ValueSqlExpression getWhere() {
		return where;
	}

	/**
	 * The grammar passes the name, the alias (null when absent) and the where expression in the
	 * order of the production's right-hand symbols.
	 */
	@Production(left = "<delete>", rights = {"\0delete","\0<from for delete>","<name>","<table alias>","<where>"})
	public static DeleteSqlExpression create(SqlName table,SqlName alias,ValueSqlExpression where) {
		DeleteSqlExpression expression = new DeleteSqlExpression();
		expression.table = table.getName();
		if(alias != null)
			expression.aliasName = alias.getName();
		expression.where = where;
		return expression;
	}

	@Override
	protected String createSql(SqlMakeContext context)  throws PersistenceException{
		// Parameter nullability is switched off on the context before the where clause renders, so
		// the where expressions are built with it disabled.
		context.setParameterNullable(false);
		String whereSql = where.getSql(context);
		String table = this.table;
		String aliasName = this.aliasName;
		Dialect dialect = context.getDialect();
		PersistenceManager manager = context.getManager();
		table = dialect.warpKeyWord(table, manager);
		if(aliasName != null)
			aliasName = dialect.warpKeyWord(aliasName, manager);
		
		return context.getDialect().getDeleteSql(table, aliasName, whereSql);
	}

	@Override
	protected String createTempSql(SqlParseContext context)  throws PersistenceException{
		String table = this.table;
		String aliasName = this.aliasName;
		Dialect dialect = context.getDialect();
		PersistenceManager manager = context.getManager();
		table = dialect.warpKeyWord(table, manager);
		if(aliasName != null)
			aliasName = dialect.warpKeyWord(aliasName, manager);
		
		// With no where clause the statement is produced directly, without the alias and without
		// the dialect's delete template.
		if(where == null)
			return "delete from " + table;

		context.setParameterNullable(false);
		String whereSql = where.initSql(context);
		if(whereSql != null)
			return context.getDialect().getDeleteSql(table, aliasName, whereSql);
		// Null means the where clause cannot be fixed at parse time, which leaves getSql to call
		// createSql on each execution.
		return null;
	}



	
}
