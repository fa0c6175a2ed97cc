package net.galnenia.thunwind.oql;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.fulltext.QueryExpression;

/**
 * An expression with a value and a type (null while unknown, e.g. a parameter).
 */
public abstract class ValueOqlExpression extends RealOqlExpression {

    public abstract Class<?> getType();

    /**
     * The SQL used where a value is read, e.g. a select item: a condition becomes a value through
     * the dialect when the database has no boolean results.
     */
    public String getValueSql(OqlParseContext context) throws PersistenceException {
        // initSql also stores tempSql, which later getSql calls reuse.
        return toValueSql(initSql(context), context.getDialect());
    }

    public String getValueSql(OqlMakeContext context) throws PersistenceException {
        return toValueSql(getSql(context), context.getDialect());
    }

    private String toValueSql(String sql, Dialect dialect) {
        Class<?> type = getType();
        // The SQL is kept as is when it is unknown (null), a left-out parameter ("#"), not
        // boolean, or the database can return booleans.
        if (sql == null || "#".equals(sql) || (type != boolean.class && type != Boolean.class) || dialect.isSupportBooleanResult()) {
            return sql;
        }
        return dialect.createBooleanValueSql(sql);
    }

    /**
     * Adds, per table and member chain, the sets of optional parameters the member is needed for
     * (null: always needed).
     */
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
    }

    public boolean isConst() {
        return false;
    }

    public Serializable getConstValue(OqlMakeContext context) throws PersistenceException {
        return null;
    }

    /**
     * The part of this expression that the full-text index of the search can answer, or null.
     */
    public ValueOqlExpression getFullTextJoinQuery(OqlFullTextSearchExpression fullTextSearchExpression) {
        // Only a constant is answered here; every other expression gives null unless it overrides
        // this.
        return isConst() ? this : null;
    }

    /**
     * The full-text search this condition is built around, or null.
     */
    public OqlFullTextSearchExpression initFullTextSearchExpression() {
        return null;
    }

    /**
     * This condition as a query of the full-text index; constants give TRUE or FALSE.
     */
    public QueryExpression createFullTextQuery(OqlMakeContext context) throws PersistenceException {
        if (isConst()) {
            Object value = getConstValue(context);
            // A constant that is null or not a boolean gives null, the same as a non-constant.
            if (Boolean.TRUE.equals(value)) {
                return QueryExpression.TRUE;
            } else if (Boolean.FALSE.equals(value)) {
                return QueryExpression.FALSE;
            }
        }
        return null;
    }
}
