/*
 * Marks an aggregate argument as distinct. As plain SQL it prefixes the inner value SQL with
 * "distinct"; as a collection it forwards aggregate requests to the inner expression, which must
 * then be an OqlCollection, and always asks for the distinct form.
 */
package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;

/**
 * "distinct value" as the parameter of an aggregate, e.g. count(distinct x); over a collection
 * it asks the collection for a distinct aggregate.
 */
public class OqlDistinctParameter extends SimpleOqlExpression implements OqlCollection {
    private final ValueOqlExpression expression;

    public OqlDistinctParameter(ValueOqlExpression expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return "distinct " + expression;
    }

    @Override
    public Class<?> getType() {
        return expression.getType();
    }

    @Override
    public Class<?> getElementType() {
        // Null when the inner expression is not a collection.
        return expression instanceof OqlCollection ? ((OqlCollection) expression).getElementType() : null;
    }

    @Override
    public String getAggregateFunctionSql(String functionName, boolean distinct, OqlParseContext context) throws PersistenceException {
        // The distinct flag passed in is ignored and true is passed on, so count(distinct u.roles)
        // becomes a distinct count built by the collection; the cast requires the inner expression
        // to be an OqlCollection.
        return ((OqlCollection) expression).getAggregateFunctionSql(functionName, true, context);
    }

    @Override
    public String getAggregateFunctionSql(String functionName, boolean distinct, OqlMakeContext context) throws PersistenceException {
        return ((OqlCollection) expression).getAggregateFunctionSql(functionName, true, context);
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        expression.init(context);
    }

    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException {
        String sql = expression.getValueSql(context);
        // "#" is returned as is rather than becoming "distinct #".
        return "#".equals(sql) ? sql : "distinct " + sql;
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        String sql = expression.getValueSql(context);
        // At parse time a null inner SQL gives null instead of "distinct null".
        return sql == null ? null : "distinct " + sql;
    }

    @Override
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
        expression.initLinkParameters(tableToParameters, context);
    }
}
