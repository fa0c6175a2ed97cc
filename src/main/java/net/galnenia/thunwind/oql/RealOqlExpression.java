package net.galnenia.thunwind.oql;

import net.galnenia.thunwind.PersistenceException;

/**
 * A statement or value that becomes SQL in two phases: initSql keeps what can be built without
 * arguments in tempSql, and getSql reuses it, calling createSql only when tempSql is null.
 */
public abstract class RealOqlExpression extends OqlExpression {
    protected String tempSql;

    /**
     * Resolves names and types; runs once after parsing, before initSql.
     */
    public abstract void init(OqlParseContext context) throws PersistenceException;

    public String initSql(OqlParseContext context) throws PersistenceException {
        // This is stored even when null, so getSql then builds the SQL from the arguments on every
        // call.
        tempSql = createTempSql(context);
        return tempSql;
    }

    public String getSql(OqlMakeContext context) throws PersistenceException {
        // Before initSql runs, tempSql is null, so every call goes to createSql.
        return tempSql == null ? createSql(context) : tempSql;
    }

    protected abstract String createSql(OqlMakeContext context) throws PersistenceException;

    /**
     * Returns null when the SQL depends on the arguments.
     */
    protected abstract String createTempSql(OqlParseContext context) throws PersistenceException;
}
