/*
 * Gives least or greatest the type that all its values match to, refusing values whose known types
 * cannot be matched; the SQL is the base class's name(...).
 */
package net.galnenia.thunwind.oql.function;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * least(...) or greatest(...): the smallest or largest of its values, which must be comparable.
 */
public class LeastGreatest extends BaseFunctionGenerator {

    public LeastGreatest(String name) {
        // At least one value, no upper limit and no data types.
        super(name, 1, Integer.MAX_VALUE, null);
    }

    @Override
    protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        super.getResultType(expression, context);
        ValueOqlExpression[] parameters = expression.getParameters();
        Class<?> type = parameters[0].getType();
        for (int i = 1; i < parameters.length; i++) {
            Class<?> type2 = parameters[i].getType();
            Class<?> matched = context.match(type, type2);
            // A null match counts as an error only when both types are known; an unknown type lets
            // the fold go on with null.
            if (matched == null && type != null && type2 != null) {
                throw new PersistenceException("parameters of function " + name + " cannot be compared");
            }
            type = matched;
        }
        return type;
    }
}
