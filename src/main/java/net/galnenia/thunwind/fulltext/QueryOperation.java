/*
 * Query tree node holding two subexpressions and the operator that joins them, as produced by
 * QueryExpressionOperator.
 */
package net.galnenia.thunwind.fulltext;

public class QueryOperation extends QueryExpression {

    private QueryExpression expression1;
    private QueryExpression expression2;
    private QueryOperator operator;

    public QueryOperation(QueryExpression expression1, QueryExpression expression2, QueryOperator operator) {
        this.expression1 = expression1;
        this.expression2 = expression2;
        this.operator = operator;
    }

    public QueryExpression getExpression1() {
        return expression1;
    }

    public QueryExpression getExpression2() {
        return expression2;
    }

    public QueryOperator getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        // A null first expression marks a one-operand operation, printed as the operator followed
        // by the operand in parentheses. Otherwise both operands are printed in parentheses around
        // the operator.
        return expression1 == null ?
               operator + " (" + expression2 + ")" :
               "(" + expression1 + ") " + operator + " (" + expression2 + ")";
    }
}
