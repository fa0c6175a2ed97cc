/*
 * Holds one condition and value pair, presumably a single branch of a SQL case expression.
 */
package net.galnenia.thunwind.sql;

public class SqlCaseBranch{
	private ValueSqlExpression condition;
	private ValueSqlExpression value;
	
	

	public SqlCaseBranch(ValueSqlExpression condition, ValueSqlExpression value) {
		this.condition = condition;
		this.value = value;
	}

	public ValueSqlExpression getCondition() {
		return condition;
	}

	public ValueSqlExpression getValue() {
		return value;
	}
}
