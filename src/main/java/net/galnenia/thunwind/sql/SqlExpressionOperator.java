/*
 * Adapts a grammar operator to SQL expressions: the untyped compute casts both operands to
 * ValueSqlExpression and hands them to the typed compute that each subclass supplies.
 */
package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.AbstractGrammarOperator;
import net.galnenia.commons.grammar.GrammarElement;
import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarOperatorType;

/**
 * An operator of SqlOperatorList: builds the expression for its operands (the first is null for
 * a single_ operator).
 */
public abstract class SqlExpressionOperator extends AbstractGrammarOperator<SqlParseContext> {

    /**
     * With no type given, the operator takes two operands.
     */
    public SqlExpressionOperator() {
        super(GrammarOperatorType.double_);
    }

    public SqlExpressionOperator(GrammarOperatorType type) {
        super(type);
    }

    @Override
    public GrammarElement compute(GrammarElement element1, GrammarElement element2, SqlParseContext context) throws GrammarException {
        // Casting a null operand yields null rather than failing, so unary operators pass through
        // unchanged.
        return compute((ValueSqlExpression) element1, (ValueSqlExpression) element2, context);
    }

    protected abstract ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException;
}
