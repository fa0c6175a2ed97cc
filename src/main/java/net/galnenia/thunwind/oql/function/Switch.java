/*
 * Implements the OQL switch function: each parameter at an even position except the last is a
 * condition, the one after it is its value, and an odd count leaves a final default. isCondition
 * fixes that layout, getResultType checks that the conditions are boolean and merges the value
 * types through the parse context, and createSql pairs the rendered parameters into rows for the
 * dialect's case SQL.
 */
package net.galnenia.thunwind.oql.function;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * switch(condition1, value1, condition2, value2, ..., [otherValue]): the value of the first
 * condition that holds, else otherValue (or null).
 */
public class Switch extends BaseFunctionGenerator {

    public Switch() {
        // At least two parameters, one condition and its value, with no upper limit.
        super("switch", 2, Integer.MAX_VALUE, null);
    }

    @Override
    protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        super.getResultType(expression, context);
        ValueOqlExpression[] parameters = expression.getParameters();
        Class<?> type = null;
        for (int i = 0; i < parameters.length; i++) {
            if (isCondition(expression, i)) {
                Class<?> conditionType = parameters[i].getType();
                // A null type is unknown and is let through; any other non-boolean condition is an
                // error, with the parameter numbered from 1.
                if (conditionType != null && conditionType != boolean.class && conditionType != Boolean.class) {
                    throw new PersistenceException("type of parameter " + (i + 1) + " for function switch must be boolean");
                }
            } else {
                type = context.match(type, parameters[i].getType());
            }
        }
        return type;
    }

    @Override
    protected boolean isCondition(OqlFunctionExpression expression, int index) {
        // For 5 parameters, indexes 0 and 2 are conditions and index 4, the last, is the default;
        // for 4 parameters, indexes 0 and 2 are conditions.
        return index % 2 == 0 && index < expression.getParameters().length - 1;
    }

    @Override
    protected String createSql(OqlFunctionExpression expression, String[] sqls, Dialect dialect) {
        List<KeyValue<String>> rows = new ArrayList<>();
        for (int i = 0; i + 1 < sqls.length; i += 2) {
            rows.add(new KeyValue<>(sqls[i], sqls[i + 1]));
        }
        // An odd count such as 5 makes sqls[4] the else value; an even count passes the literal
        // text "null".
        return dialect.createCaseSql(null, rows, sqls.length % 2 == 1 ? sqls[sqls.length - 1] : "null");
    }
}
