/*
 * Gives nvl the type matched from its two values; the SQL is the base class's nvl(...).
 */
package net.galnenia.thunwind.oql.function;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlParseContext;

/**
 * nvl(value, otherValue): otherValue when value is null.
 */
public class Nvl extends BaseFunctionGenerator {

    public Nvl() {
        // Exactly two parameters of any kind, and no fixed result type.
        super("nvl", 2, null);
    }

    @Override
    protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        super.getResultType(expression, context);
        return context.match(expression.getParameters()[0].getType(), expression.getParameters()[1].getType());
    }
}
