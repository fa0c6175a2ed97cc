package net.galnenia.thunwind.oql.function;

import java.io.Serializable;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlMakeContext;
import net.galnenia.thunwind.oql.OqlParseContext;

/**
 * Checks the parameters of an OQL function call, gives its type and writes its SQL.
 */
public interface FunctionGenerator {
    /**
     * Checks the (initialised) parameters and returns the type of the call.
     */
    Class<?> init(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException;

    boolean isConst(OqlFunctionExpression expression);

    Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException;

    /**
     * The SQL without arguments, or null when it depends on them.
     */
    String generateSql(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException;

    /**
     * The SQL for one set of arguments, or "#" when a left-out optional parameter leaves the call
     * out.
     */
    String generateSql(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException;
}
