package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarOperatorType;

/**
 * An operator written into the SQL as it is, e.g. "+" or "like", giving a value of the type.
 */
public class BaseSqlExpressionOperator extends SqlExpressionOperator {
    /**
     * Written into the SQL as it stands.
     */
    private String operator;
    /**
     * Fixed for the operator, whatever the operand types.
     */
    private Class type;

    public BaseSqlExpressionOperator(String operator, Class type) {
        this(operator, type, GrammarOperatorType.double_);
    }

    public BaseSqlExpressionOperator(String operator, Class type, GrammarOperatorType grammarOperatorType) {
        super(grammarOperatorType);
        this.operator = operator;
        this.type = type;
    }

    @Override
    protected ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException {
        // The operand types are not checked; the node always has the given type.
        return new SqlOperationExpression(expression1, expression2, operator, type);
    }
}
