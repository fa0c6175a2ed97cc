/*
 * Turns a unary all or any operator into a predicate expression over its operand; ALL and ANY are
 * shared instances for the two predicates.
 */
package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarOperatorType;
import net.galnenia.thunwind.util.Predicate;

public class PredicateSqlExpressionOperator extends SqlExpressionOperator {

	public static final PredicateSqlExpressionOperator ALL = new PredicateSqlExpressionOperator(Predicate.all);
	public static final PredicateSqlExpressionOperator ANY = new PredicateSqlExpressionOperator(Predicate.any);
	
	private Predicate predicate;
	
	public PredicateSqlExpressionOperator(Predicate predicate) {
		super(GrammarOperatorType.single_);
		this.predicate = predicate;
	}

	@Override
	protected ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException {
		return new SqlPredicateOperationExpression(predicate, expression2);
	}

}
