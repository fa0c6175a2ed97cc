/*
 * Holds the state shared while one SQL text is parsed: the dialect, an optional manager, and how
 * parameters are numbered. Positional and named parameters cannot be mixed, and setAllowParameter
 * can forbid parameters entirely; each violation raises GrammarException.
 */
package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.GrammarContext;
import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.dialect.SQLServerDialect;

/**
 * A context that use in sql expression grammar parse.
 */
public class SqlParseContext extends GrammarContext {
    private PersistenceManager manager;
    private Dialect dialect;
    /**
     * The next positional index, starting at 1; it stays above 1 once a positional parameter has
     * been taken.
     */
    private int parameterIndex = 1;
    private boolean namedParameter;
    private boolean parameterNullable = true;
    private boolean allowParameter = true;

    public SqlParseContext(PersistenceManager manager) {
        this.manager = manager;
        this.dialect = manager.getDialect();
    }

    /**
     * The manager stays null with this constructor.
     */
    public SqlParseContext(Dialect dialect) {
        this.dialect = dialect;
    }

    /**
     * Defaults to a new SQLServerDialect when no dialect is given.
     */
    public SqlParseContext() {
        this(new SQLServerDialect());
    }

    public PersistenceManager getManager() {
        return manager;
    }

    public int getParameterIndex() throws GrammarException {
        if (!allowParameter) throw new GrammarException("may not contains parameter");
        if (namedParameter) throw new GrammarException("anonymous parameter and onymous parameter cannot be use in a sql");
        // Returns the current index and then increments it: the first "?" gets 1 and the second
        // gets 2.
        return parameterIndex++;
    }

    public void setNamedParameter() throws GrammarException {
        if (!allowParameter) throw new GrammarException("may not contains parameter");
        // An index above 1 means a positional parameter was already issued.
        if (parameterIndex > 1) throw new GrammarException("anonymous parameter and onymous parameter cannot be use in a sql");
        this.namedParameter = true;
    }

    public Dialect getDialect() {
        return dialect;
    }

    public boolean isParameterNullable() {
        return parameterNullable;
    }

    void setParameterNullable(boolean parameterNullable) {
        this.parameterNullable = parameterNullable;
    }

    public boolean isAllowParameter() {
        return allowParameter;
    }

    public void setAllowParameter(boolean allowParameter) {
        this.allowParameter = allowParameter;
    }
}
