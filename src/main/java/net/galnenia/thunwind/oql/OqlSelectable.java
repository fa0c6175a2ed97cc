package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;

/**
 * An item of a from clause. Like expressions it builds its from part, and the conditions that
 * belong to the where clause, in two phases: initFromSql/initWhereSql keep what does not depend
 * on the arguments, getFromSql/getWhereSql build the rest per call.
 */
public abstract class OqlSelectable extends OqlExpression {
    /**
     * null when the SQL depends on the arguments, or before initFromSql has run.
     */
    private String tempFromSql;
    private String tempWhereSql;

    /**
     * Resolves the item and registers its aliases; aliasSet holds the aliases already used in the
     * from clause, or is null when the item is not part of one.
     */
    protected abstract void init(OqlParseContext context, Set<String> aliasSet) throws PersistenceException;

    public String initFromSql(OqlParseContext context) throws PersistenceException {
        // Must run at parse time for getFromSql to reuse the result. A null result leaves the
        // build to each call.
        tempFromSql = createTempFromSql(context);
        return tempFromSql;
    }

    public String initWhereSql(OqlParseContext context) throws PersistenceException {
        tempWhereSql = createTempWhereSql(context);
        return tempWhereSql;
    }

    public String getFromSql(OqlMakeContext context) throws PersistenceException {
        // Falls back to building per call whenever no parse-time SQL was kept.
        return tempFromSql == null ? createFromSql(context) : tempFromSql;
    }

    public String getWhereSql(OqlMakeContext context) throws PersistenceException {
        return tempWhereSql == null ? createWhereSql(context) : tempWhereSql;
    }

    /**
     * Adds the parameter needs of the expressions the item holds itself (e.g. a join condition).
     */
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
    }

    protected abstract String createFromSql(OqlMakeContext context) throws PersistenceException;

    protected abstract String createWhereSql(OqlMakeContext context) throws PersistenceException;

    protected abstract String createTempFromSql(OqlParseContext context) throws PersistenceException;

    protected abstract String createTempWhereSql(OqlParseContext context) throws PersistenceException;
}
