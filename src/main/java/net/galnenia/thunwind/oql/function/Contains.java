/*
 * Turns a contains or match call into an OqlFullTextSearchExpression over the given fields and
 * search text, refusing calls with too few parameters or with fields that are not names.
 */
package net.galnenia.thunwind.oql.function;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.thunwind.oql.OqlFullTextSearchExpression;
import net.galnenia.thunwind.oql.OqlName;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * contains(field..., text) and match(field..., text): a full-text search of the text in the
 * fields; contains reads the text as a query, match as one word.
 */
public class Contains implements OqlFunction {
    /**
     * Chooses between match and contains, both for the error messages and for the expression
     * built.
     */
    private final boolean match;

    public Contains(boolean match) {
        this.match = match;
    }

    @Override
    public ValueOqlExpression createExpression(ValueOqlExpression[] parameters, OqlParseContext context) throws GrammarException {
        String name = match ? "match" : "contains";
        // At least one field and the text are needed.
        if (parameters.length < 2) {
            throw new GrammarException("function " + name + " must have at least 2 parameters");
        }
        ValueOqlExpression[] fields = new ValueOqlExpression[parameters.length - 1];
        for (int i = 0; i < fields.length; i++) {
            // Every parameter but the last must be an OqlName; the last one, the text, is not
            // checked here.
            if (!(parameters[i] instanceof OqlName)) {
                throw new GrammarException("parameter " + (i + 1) + " of function " + name + " must be a field", parameters[i].getRow(), parameters[i].getColumn());
            }
            fields[i] = parameters[i];
        }
        return new OqlFullTextSearchExpression(fields, parameters[parameters.length - 1], match);
    }
}
