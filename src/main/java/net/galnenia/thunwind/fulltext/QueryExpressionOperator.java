/*
 * Grammar operator that joins parsed query expressions into a QueryOperation node. The not
 * operator is registered as single-operand; and and or are registered as two-operand.
 */
package net.galnenia.thunwind.fulltext;

import net.galnenia.commons.grammar.AbstractGrammarOperator;
import net.galnenia.commons.grammar.GrammarElement;
import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarOperatorType;

public class QueryExpressionOperator extends AbstractGrammarOperator<QueryParseContext> {

    private QueryOperator operator;

    public QueryExpressionOperator(QueryOperator operator) {
        super(operator == QueryOperator.not ? GrammarOperatorType.single_ : GrammarOperatorType.double_);
        this.operator = operator;
    }

    public GrammarElement compute(GrammarElement element1, GrammarElement element2, QueryParseContext context) throws GrammarException {
        // Both operands are cast to QueryExpression, so any other element type fails with
        // ClassCastException.
        return new QueryOperation((QueryExpression) element1, (QueryExpression) element2, operator);
    }
}
