package net.galnenia.thunwind.oql;

import net.galnenia.thunwind.PersistenceException;

/**
 * A collection valued expression (a collection member or a sub query) that aggregates can run
 * over.
 */
public interface OqlCollection {

    /**
     * The type of one element.
     */
    Class<?> getElementType();

    /**
     * SQL of the aggregate over the elements, a query without brackets; null if it depends on
     * the arguments.
     */
    String getAggregateFunctionSql(String functionName, boolean distinct, OqlParseContext context) throws PersistenceException;

    /**
     * The same SQL, built once the arguments are known.
     */
    String getAggregateFunctionSql(String functionName, boolean distinct, OqlMakeContext context) throws PersistenceException;
}
