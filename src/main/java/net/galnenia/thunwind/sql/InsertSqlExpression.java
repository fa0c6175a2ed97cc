/*
 * Represents an insert statement whose values come either from a literal value list or from a
 * select query, with an optional column list. create checks that column and value counts match.
 * createTempSql tries to render the statement at parse time and returns null when any value is
 * unknown then. createSql renders it at execution, dropping columns whose value is marked as
 * omitted when both columns and values are listed.
 */
package net.galnenia.thunwind.sql;

import java.util.List;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;

public class InsertSqlExpression extends RealSqlExpression {

	private String table;
	private List<String> columns;
	private List<ValueSqlExpression> values;
    private SqlQueryExpression query;
	
	
	public String getTable() {
		return table;
	}

	public List<String> getColumns() {
		return columns;
	}


	public List<ValueSqlExpression> getValues() {
		return values;
	}

	public SqlQueryExpression getQuery() {
		return query;
	}

	@Production(left = "<insert>", rights = {"\0insert","\0into","<name>","<insert column list>","<insert values>"})
	public static InsertSqlExpression create(SqlName table,SqlColumnList columns,ValueSqlExpression values) throws GrammarException {
		InsertSqlExpression expression = new InsertSqlExpression();
		expression.table = table.getName();
		if(columns != null)
			expression.columns = columns.getColumns();
		// Anything other than an expression list is taken to be a select query, which is told it
		// is not a subquery.
		if(values instanceof SqlExpressionList)
			expression.values = ((SqlExpressionList)values).getExpressions();
		else {
			expression.query = (SelectSqlQueryExpression) values;
			expression.query.setNoSubQuery();
		}
		
		
		// The count check applies only when both an explicit column list and a value list exist; a
		// query source is not checked here.
		if(expression.columns != null && expression.values != null) {
			if(expression.columns.size() > expression.values.size())
				throw new GrammarException("not enough values");
			if(expression.columns.size() < expression.values.size())
				throw new GrammarException("to many values");
		}
		
		return expression;
	}

	@Override
	protected String createSql(SqlMakeContext context) throws PersistenceException {
		Dialect dialect = context.getDialect();
		if(columns != null && values != null) {
			StringBuilder columnsSql = null;
			StringBuilder valuesSql = null;
			int n = values.size();
			for (int i = 0; i < n; i++) {
				// A value rendering as "#" removes its column from the statement, e.g. columns
				// a,b,c with values "?", "#", "?" give "insert into t(a,c) values (?,?)".
				String sql = values.get(i).getValueSqlWithNullParameterAwared(context);
				if("#".equals(sql)) {
					continue;
				}
				String column = dialect.warpKeyWord(columns.get(i), context.getManager());
				if(columnsSql == null) {
					columnsSql = new StringBuilder(column);
					valuesSql = new StringBuilder(sql);
				}else {
					columnsSql.append(",").append(column);
					valuesSql.append(",").append(sql);
				}
			}
			// If every value renders as "#", no column remains and the insert is refused.
			if(columnsSql == null)
				throw new PersistenceException("please at least insert a value");
			return "insert into " + table + "(" + columnsSql + ") values (" + valuesSql + ")";
		}
		
		
		// This path is used without a column list or with a query source, and renders every column
		// and value as given.
		StringBuilder buffer = new StringBuilder("insert into ");
		buffer.append(table);
		if(columns != null) {
			buffer.append("(");
			boolean first = true;
			for (String column : columns) {
				if(first)
					first = false;
				else
					buffer.append(",");
				buffer.append(dialect.warpKeyWord(column, context.getManager()));
				
			}
			buffer.append(")");
		}
		if(values != null) {
			buffer.append(" values (");
			boolean first = true;
			for (ValueSqlExpression value : values) {
				if(first)
					first = false;
				else
					buffer.append(",");
				buffer.append(value.getValueSql(context));
			}
			buffer.append(")");
		}else {
			buffer.append(" ");
			buffer.append(query.getSql(context));
		}
		return buffer.toString();
	}

	@Override
	protected String createTempSql(SqlParseContext context)  throws PersistenceException{
		String valueSql = null;
		
		if(values != null) {
			StringBuilder buffer = new StringBuilder();
			buffer.append(" values (");
			boolean first = true;
			for (ValueSqlExpression value : values) {
				String sql = value.getValueSql(context);
				// One value that cannot render at parse time discards the whole values clause, so
				// null is returned and createSql handles each execution.
				if(sql == null)
					buffer = null;
				if(buffer != null) {
					if(first)
						first = false;
					else
						buffer.append(",");
					buffer.append(sql);
				}
			}
			if(buffer != null) {
				buffer.append(")");
				valueSql = buffer.toString();
			}
		}else {
			// The query's parse-time SQL is prefixed with a space so it follows the table or
			// column list.
			String querySql = query.initSql(context);
			if(querySql != null)
				valueSql = " " + querySql;
		}
		
		if(valueSql != null) {
			Dialect dialect = context.getDialect();
			StringBuilder buffer = new StringBuilder("insert into ");
			buffer.append(table);
			if(columns != null) {
				buffer.append("(");
				boolean first = true;
				for (String column : columns) {
					if(first)
						first = false;
					else
						buffer.append(",");
					buffer.append(dialect.warpKeyWord(column, context.getManager()));
				}
				buffer.append(")");
			}
			
			buffer.append(valueSql);
			return buffer.toString();
		}
		return null;
	}
}
