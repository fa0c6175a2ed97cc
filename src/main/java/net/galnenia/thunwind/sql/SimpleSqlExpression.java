/*
 * Shared abstract base for value expressions; it declares nothing of its own.
 */
package net.galnenia.thunwind.sql;

public abstract class SimpleSqlExpression extends ValueSqlExpression {
	
}
