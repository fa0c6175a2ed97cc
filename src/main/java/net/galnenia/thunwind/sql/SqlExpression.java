package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.AbstractGrammarElement;
import net.galnenia.thunwind.PersistenceException;

/**
 * Node of a parsed portable SQL statement. Parts such as order or limit lists are rendered by the
 * statement holding them, so only rendered nodes (RealSqlExpression) override the two methods.
 */
public abstract class SqlExpression extends AbstractGrammarElement {

    /**
     * The SQL for one call, with the arguments and dialect of the context.
     */
    public String getSql(SqlMakeContext context) throws PersistenceException {
        // This throws rather than being abstract, so nodes rendered by their statement need not
        // implement it.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is rendered by the statement holding it");
    }

    /**
     * Renders what can be fixed at parse time; null when the SQL depends on the arguments.
     */
    public String initSql(SqlParseContext context) throws PersistenceException {
        // This throws rather than returning null, because null here would mean that the SQL
        // depends on the arguments.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is rendered by the statement holding it");
    }
}
