/*
 * Builds the result type and SQL of aggregate calls such as count or max, with one value parameter
 * and an optional boolean condition. At parse time getResultType runs the base count check, then
 * requires a boolean second parameter and forbids a collection beside it, while a lone collection
 * parameter gives its element type. Both generateSql overrides either write the collection's own
 * aggregate query in parentheses or go through the static generateSql, which wraps the value in a
 * case when a condition is given. The parse-time variant answers null while any needed SQL is
 * unknown, and the make-time variant passes a "#" value through.
 */
package net.galnenia.thunwind.oql.function;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.oql.OqlCollection;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlMakeContext;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.SimpleOqlExpression;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * An aggregate: over the rows of the query, name(value) or name(value, condition) counting only
 * rows where the condition holds; over a collection (a collection member or a sub query) the
 * collection's own aggregate query. The type is that of the value.
 */
public class AggregateFunctionGenerator extends BaseFunctionGenerator {
    /**
     * count(*).
     */
    public static final ValueOqlExpression COUNTASTERISK = new SimpleOqlExpression() {
        // A fixed expression: init has nothing to check, and the same text serves parse time, make
        // time and display.
        @Override
        public Class<?> getType() {
            return Long.class;
        }

        @Override
        public void init(OqlParseContext context) {
        }

        @Override
        protected String createSql(OqlMakeContext context) {
            return "count(*)";
        }

        @Override
        protected String createTempSql(OqlParseContext context) {
            return "count(*)";
        }

        @Override
        public String toString() {
            return "count(*)";
        }
    };

    public AggregateFunctionGenerator(String name) {
        // One or two parameters (the value and an optional condition), no fixed result type and no
        // data types, so the base check only counts parameters and getResultType here decides the
        // type.
        super(name, 1, 2, null);
    }

    /**
     * The SQL of the aggregate of a value; a condition limits it to the rows where it holds.
     */
    public static String generateSql(String functionName, String conditionSql, String sql, boolean distinct, Class type, PersistenceManager manager) throws PersistenceException {
        Dialect dialect = manager.getDialect();
        // A condition becomes case when condition then value else null, so aggregates, which skip
        // nulls, only see rows where it holds; e.g. sum(price, paid) gives sum(case when paid then
        // price else null end). A condition written as "true" keeps every row, so it is left out.
        if (conditionSql != null && !"true".equals(conditionSql)) {
            sql = dialect.createCaseSql(null, Collections.singletonList(new KeyValue<>(conditionSql, sql)), "null");
        }
        if (distinct) {
            // The prefix goes in front of any case, giving e.g. count(distinct case ... end).
            sql = "distinct " + sql;
        }
        return OqlFunctionExpression.generateSql(functionName, dialect, sql);
    }

    private static boolean isCollection(Class<?> type) {
        // Maps count as collections as well, so an aggregate over a map member also takes the
        // collection path.
        return type != null && (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type));
    }

    @Override
    protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        // Only the parameter count (1 or 2) is checked here, and the base result type, null, is
        // dropped.
        super.getResultType(expression, context);
        ValueOqlExpression[] parameters = expression.getParameters();
        Class<?> type = parameters[0].getType();
        if (parameters.length == 2) {
            Class<?> conditionType = parameters[1].getType();
            if (conditionType != boolean.class && conditionType != Boolean.class) {
                throw new PersistenceException("type of second parameter for function " + expression.getFunctionName() + " must be boolean");
            }
            // With a condition the aggregate runs over the query's rows, so the value must be a
            // single value.
            if (isCollection(type)) {
                throw new PersistenceException("first parameter for function " + expression.getFunctionName() + " cannot be a collection");
            }
        } else if (isCollection(type)) {
            // A lone collection parameter is cast to OqlCollection and aggregated as a whole; a
            // sub query selecting several values has Object[] elements and cannot be aggregated.
            type = ((OqlCollection) parameters[0]).getElementType();
            if (type == Object[].class) {
                throw new PersistenceException("function " + expression.getFunctionName() + " cannot apply for query which selects more than one value");
            }
        }
        return type;
    }

    @Override
    public String generateSql(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        ValueOqlExpression[] parameters = expression.getParameters();
        ValueOqlExpression parameter = parameters[0];
        if (parameters.length == 1 && isCollection(parameter.getType())) {
            String sql = ((OqlCollection) parameter).getAggregateFunctionSql(expression.getFunctionName(), false, context);
            // Null means the collection's SQL is not known yet; otherwise it is wrapped in
            // parentheses to be used as a sub query.
            return sql == null ? null : "(" + sql + ")";
        }
        String sql = parameter.getValueSql(context);
        // The condition is read with initSql rather than getValueSql, so it stays a condition
        // instead of being turned into a value by the dialect.
        String conditionSql = parameters.length == 2 ? parameters[1].initSql(context) : null;
        // If either part is still unknown, the whole call is unknown.
        if (sql == null || (parameters.length == 2 && conditionSql == null)) {
            return null;
        }
        return generateSql(expression.getFunctionName(), conditionSql, sql, false, parameter.getType(), context.getManager());
    }

    @Override
    public String generateSql(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
        ValueOqlExpression[] parameters = expression.getParameters();
        ValueOqlExpression parameter = parameters[0];
        if (parameters.length == 1 && isCollection(parameter.getType())) {
            return "(" + ((OqlCollection) parameter).getAggregateFunctionSql(expression.getFunctionName(), false, context) + ")";
        }
        String sql = parameter.getValueSql(context);
        String conditionSql = parameters.length == 2 ? parameters[1].getSql(context) : null;
        // A left-out value leaves the whole aggregate out.
        if ("#".equals(sql)) {
            return sql;
        }
        return generateSql(expression.getFunctionName(), conditionSql, sql, false, parameter.getType(), context.getManager());
    }
}
