/*
 * Renders the right side of an all/any comparison by putting the predicate in front of the wrapped
 * expression's SQL, with brackets added only when that SQL does not already bring them. The type
 * and the table links come straight from the wrapped expression. At parse time a null SQL from the
 * wrapped expression passes through as null, so the text is then built for each call.
 */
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
        return expression instanceof SqlExpressionList || isBracketed(sql) ? predicate + sql : predicate + "(" + sql + ")";
    }

    private static boolean isBracketed(String sql) {
        String s = sql.trim();
        if (!s.startsWith("(") || !s.endsWith(")")) {
            return false;
        }
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0 && i < s.length() - 1) {
                return false;
            }
        }
        return true;
    }
}
