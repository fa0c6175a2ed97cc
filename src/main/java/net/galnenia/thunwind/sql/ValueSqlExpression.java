package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;

/**
 * An expression with a value: a select item, an operand, a condition or a whole query.
 */
public abstract class ValueSqlExpression extends RealSqlExpression {

    /**
     * The Java type of the value, null when unknown.
     */
    public abstract Class getType();

    /**
     * Records the tables (by alias, null for unqualified names) this expression refers to and the
     * optional parameters ("" key) that reference depends on; a null list means unconditionally.
     */
    public abstract void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context);

    /**
     * The column name the value gets in a result, null when it has none.
     */
    public String getAliasName() {
        return null;
    }

    /**
     * The SQL used where a value is expected (select items, arguments, inserted values): a
     * condition becomes a value expression on dialects without boolean results.
     */
    public String getValueSql(SqlMakeContext context) throws PersistenceException {
        return toValueSql(getSql(context), context.getDialect());
    }

    /**
     * Like getValueSql, at parse time; null when the SQL depends on the arguments.
     */
    public String getValueSql(SqlParseContext context) throws PersistenceException {
        String sql = initSql(context);
        return sql == null ? null : toValueSql(sql, context.getDialect());
    }

    /**
     * Like getValueSql, but an optional parameter without argument gives "#", so the caller can
     * leave the value out.
     */
    public String getValueSqlWithNullParameterAwared(SqlMakeContext context) throws PersistenceException {
        // Here the value is never left out; SqlPlaceHolder overrides this to give "#".
        return getValueSql(context);
    }

    /**
     * Only conditions themselves (boolean operations and constants) are turned into values;
     * wrappers such as aliases or lists already render their parts as values.
     */
    private String toValueSql(String sql, Dialect dialect) {
        // Constants are matched by identity. Other expressions count as conditions only when they
        // are SqlOperationExpressions of type boolean.
        boolean condition = this == SqlConst.TRUE || this == SqlConst.FALSE || this instanceof SqlOperationExpression && getType() == boolean.class;
        if (condition && !dialect.isSupportBooleanResult()) {
            // Bare literals become comparisons, "true" to "1=1" and "false" to "1<>1", so
            // createBooleanValueSql always receives a comparison.
            if ("true".equals(sql)) {
                sql = "1=1";
            } else if ("false".equals(sql)) {
                sql = "1<>1";
            }
            return dialect.createBooleanValueSql(sql);
        }
        return sql;
    }
}
