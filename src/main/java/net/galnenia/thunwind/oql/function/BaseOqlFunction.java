package net.galnenia.thunwind.oql.function;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * A function whose call is an OqlFunctionExpression handled by the generator of its name.
 */
public class BaseOqlFunction implements OqlFunction {
    private final String name;

    public BaseOqlFunction(String name) {
        this.name = name;
    }

    @Override
    public ValueOqlExpression createExpression(ValueOqlExpression[] parameters, OqlParseContext context) throws GrammarException {
        // Nothing is checked here; the parameters are checked when the expression's generator runs
        // init.
        return new OqlFunctionExpression(name, parameters);
    }
}
