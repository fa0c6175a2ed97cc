package net.galnenia.thunwind.oql.function;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * Builds the expression of a function call while parsing.
 */
public interface OqlFunction {
    /**
     * Gets the parameters already parsed. Throws GrammarException to reject the call at its place
     * in the text.
     */
    ValueOqlExpression createExpression(ValueOqlExpression[] parameters, OqlParseContext context) throws GrammarException;
}
