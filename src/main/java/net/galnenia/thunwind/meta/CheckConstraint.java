package net.galnenia.thunwind.meta;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.sql.RealSqlExpression;
import net.galnenia.thunwind.sql.SqlMakeContext;
import net.galnenia.thunwind.sql.SqlParseContext;
import net.galnenia.thunwind.sql.SqlParser;
import net.galnenia.thunwind.sql.ValueSqlExpression;

/**
 * Check constraint.
 */
public class CheckConstraint extends Constraint {
    private static final long serialVersionUID = 1L;

    private String condition;

    public CheckConstraint() {
    }

    public CheckConstraint(String name, String condition) {
        super(name);
        this.condition = condition;
    }

    public String getTypeName() {
        return "check";
    }

    /**
     * Returns the conditional expression of the constraint.
     *
     * @return the conditional expression of the constraint.
     */
    public String getCondition() {
        return condition;
    }

    /**
     * Sets the conditional expression of the constraint.
     *
     * @param condition the conditional expression of the constraint.
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * Gets the string expression of the conditional expression in the specified database.
     * If the string expression is a dynamic expression, the corresponding expression is output according to the specified database.
     *
     * @return string expression.
     * @throws PersistenceException encapsulation exception object.
     */
    public String getCondition(Dialect dialect) throws PersistenceException {
        SqlParseContext parseContext = new SqlParseContext(dialect);
        try {
            // The condition is wrapped as a "values" statement so that the shared SQL parser
            // accepts it as a bare expression and the dialect can rewrite dynamic parts.
            RealSqlExpression sqlExpression = SqlParser.INSTANCE.parse("values " + condition, parseContext);
            // Only a plain value expression is accepted; any other statement shape produced by the
            // parser is rejected.
            if (sqlExpression instanceof ValueSqlExpression) {
                return sqlExpression.getSql(new SqlMakeContext(null, dialect));
            } else {
                throw new PersistenceException("default value may not a update sql:" + condition);
            }
        } catch (GrammarException ex) {
            // Grammar errors are rethrown with the raw condition text so the failing input shows
            // up in the message.
            throw new QueryParseException(ex, condition);
        }
    }
}
