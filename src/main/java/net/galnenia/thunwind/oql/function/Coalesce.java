/*
 * Gives coalesce a result type that fits all its values; the SQL is the base class's
 * coalesce(...).
 */
package net.galnenia.thunwind.oql.function;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * coalesce(value1, value2, ...): the first value that is not null.
 */
public class Coalesce extends BaseFunctionGenerator {

    public Coalesce() {
        // At least one value and no upper limit; there are no data types, so values of any kind
        // are allowed.
        super("coalesce", 1, Integer.MAX_VALUE, null);
    }

    @Override
    protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        super.getResultType(expression, context);
        Class<?> type = null;
        for (ValueOqlExpression parameter : expression.getParameters()) {
            // Folds the types through context.match, starting from null, and returns whatever
            // match makes of the last step.
            type = context.match(type, parameter.getType());
        }
        return type;
    }
}
