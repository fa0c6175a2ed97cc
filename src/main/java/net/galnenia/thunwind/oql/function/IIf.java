/*
 * Checks that iif's first parameter is a condition, matches the types of its two results and
 * writes a one-branch case.
 */
package net.galnenia.thunwind.oql.function;

import java.util.Collections;

import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * iif(condition, value, otherValue): value when the condition holds, else otherValue.
 */
public class IIf extends BaseFunctionGenerator {

    public IIf() {
        // Exactly three parameters and no data types, so the base check only counts them.
        super("iif", 3, null);
    }

    @Override
    protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        super.getResultType(expression, context);
        ValueOqlExpression[] parameters = expression.getParameters();
        Class<?> type = parameters[0].getType();
        // An unknown type (e.g. a parameter) is let through; any known type other than boolean is
        // refused.
        if (type != null && type != boolean.class && type != Boolean.class) {
            throw new PersistenceException("type of first parameter for function iif must be boolean");
        }
        return context.match(parameters[1].getType(), parameters[2].getType());
    }

    @Override
    protected boolean isCondition(OqlFunctionExpression expression, int index) {
        // The first parameter is written as a condition, not turned into a value by the dialect.
        return index == 0;
    }

    @Override
    protected String createSql(OqlFunctionExpression expression, String[] sqls, Dialect dialect) {
        // Gives case when sqls[0] then sqls[1] else sqls[2] through the dialect.
        return dialect.createCaseSql(null, Collections.singletonList(new KeyValue<>(sqls[0], sqls[1])), sqls[2]);
    }
}
