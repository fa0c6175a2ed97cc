/*
 * Lets a select query stand as a value or a collection inside a larger expression by handing every
 * call to that query unchanged. Its type and element type are the query's own. Its two SQL phases
 * map onto the query's: the SQL built without arguments comes from the query's initSql, and the
 * per-call SQL comes from its getSql. So init has to run on this object before either phase.
 */
package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;

/**
 * A collection of property values read through a select query; as a collection it is that
 * query's rows.
 */
public class OqlPropertyExpression extends ValueOqlExpression implements OqlCollection {
    /**
     * Every method calls through this query without a null check, so a query must be given.
     */
    private final OqlQueryExpression selectExpression;

    public OqlPropertyExpression(OqlQueryExpression selectExpression) {
        this.selectExpression = selectExpression;
    }

    public OqlQueryExpression getSelectExpression() {
        return selectExpression;
    }

    @Override
    public Class<?> getType() {
        return selectExpression.getType();
    }

    @Override
    public Class<?> getElementType() {
        return selectExpression.getElementType();
    }

    @Override
    public String getAggregateFunctionSql(String functionName, boolean distinct, OqlParseContext context) throws PersistenceException {
        return selectExpression.getAggregateFunctionSql(functionName, distinct, context);
    }

    @Override
    public String getAggregateFunctionSql(String functionName, boolean distinct, OqlMakeContext context) throws PersistenceException {
        return selectExpression.getAggregateFunctionSql(functionName, distinct, context);
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        selectExpression.init(context);
    }

    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException {
        // Reuses the text the query kept from initSql when there is one; otherwise it builds the
        // text for this call's arguments.
        return selectExpression.getSql(context);
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        // A null here means the query's SQL depends on the arguments. getSql then falls back to
        // createSql on each call.
        return selectExpression.initSql(context);
    }

    @Override
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
        // The only parameter needs added are those of the query's own tables and expressions.
        selectExpression.initLinkParameters(tableToParameters, context);
    }
}
