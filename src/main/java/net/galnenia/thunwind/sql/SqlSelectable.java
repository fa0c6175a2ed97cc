package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;

/**
 * A source in a from list: a table, a subquery or a join of sources. Besides its from text it may
 * give a condition for the where clause (joins on dialects without join syntax).
 */
public interface SqlSelectable {

    /**
     * The from text for a call, with the arguments known; used where initFromSql could not fix the
     * text at parse time.
     */
    String getFromSql(SqlMakeContext context) throws PersistenceException;

    /**
     * The condition this source adds to the where clause, null when none.
     */
    String getWhereSql(SqlMakeContext context) throws PersistenceException;

    /**
     * The from text when it can be fixed at parse time, otherwise null.
     */
    String initFromSql(SqlParseContext context) throws PersistenceException;

    /**
     * The where condition fixed at parse time; called only after initFromSql gave a text.
     */
    String initWhereSql(SqlParseContext context) throws PersistenceException;

    /**
     * Tells the source which tables the query refers to under which optional parameters (see
     * ValueSqlExpression.initLinkParameters), so it can leave out what a call does not need.
     */
    void initLinkParamerters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context);
}
