package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.util.Predicate;

/**
 * The right side of a comparison with all/any, e.g. "any (select ...)"; a comparison with a
 * parameter here is expanded by SqlOperationExpression itself.
 */
public class SqlPredicateOperationExpression extends ValueSqlExpression {
    private Predicate predicate;
    private ValueSqlExpression expression;

    public SqlPredicateOperationExpression(Predicate predicate, ValueSqlExpression expression) {
        this.predicate = predicate;
        this.expression = expression;
    }

    public Predicate getPredicate() {
        return predicate;
    }

    public ValueSqlExpression getExpression() {
        return expression;
    }

    @Override
    public Class getType() {
        return expression.getType();
    }

    @Override
    public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
        expression.initLinkParameters(tableToParameter, context);
    }

    @Override
    protected String createSql(SqlMakeContext context) throws PersistenceException {
        return toSql(expression.getSql(context));
    }

    @Override
    protected String createTempSql(SqlParseContext context) throws PersistenceException {
        String sql = expression.initSql(context);
        return sql == null ? null : toSql(sql);
    }

    /**
     * A list or bracketed subquery brings its own brackets.
     */
    private String toSql(String sql) {
        return expression instanceof SqlExpressionList ? predicate + sql : predicate + "(" + sql + ")";
    }
}
