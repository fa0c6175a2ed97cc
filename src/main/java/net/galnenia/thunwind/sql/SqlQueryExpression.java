package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.util.NativeSqlInfo;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * A query: a statement of its own, or a subquery inside another statement.
 */
public abstract class SqlQueryExpression extends ValueSqlExpression {
    /**
     * The parts of the query when they could be fixed at parse time.
     */
    protected SelectSqlStruct struct;

    /**
     * Marks the query as a statement of its own, written without surrounding brackets.
     */
    public abstract void setNoSubQuery();

    /**
     * Collects which tables the query refers to under which optional parameters and hands that
     * to its from sources; null when that cannot be known.
     */
    public abstract Map<String, List<Set<String>>> initLinkParameters(SqlParseContext context);

    /**
     * The parts of the query for the call, from which dialects write paged and counting SQL.
     */
    public SelectSqlStruct getSelectSqlStruct(SqlMakeContext context) throws PersistenceException {
        // A struct fixed at parse time serves every call; otherwise it is built anew from the
        // call's arguments.
        return struct == null ? createSelectSqlStruct(context) : struct;
    }

    protected abstract SelectSqlStruct createSelectSqlStruct(SqlMakeContext context) throws PersistenceException;

    /**
     * The names of the result columns; unnamed items are given names.
     */
    protected abstract List<String> createAliasNameList();

    /**
     * The native SQL of the query with its count and page forms.
     */
    public NativeSqlInfo getNativeSql(SqlMakeContext context) throws PersistenceException {
        return new NativeSqlInfo(getSelectSqlStruct(context), context.getDialect());
    }

    /**
     * A subquery may refer to any table of the enclosing query, so it counts as an unconditional
     * reference to an unknown table.
     */
    @Override
    public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
        // A null key with a null list stands for an unconditional reference to any table, so
        // nothing may be left out for it. The map must accept null keys and values.
        tableToParameter.put(null, null);
    }
}
