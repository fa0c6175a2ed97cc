/*
 * Defines the full-text query grammar once, in a shared singleton, and parses query strings into
 * QueryExpression trees. An item is a bracketed subquery, a quoted string or a bare word.
 * Whitespace separates tokens, and operators combine items by level.
 */
package net.galnenia.thunwind.fulltext;

import net.galnenia.commons.grammar.GrammarElement;
import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarOperatorList;
import net.galnenia.commons.grammar.GrammarParser;
import net.galnenia.commons.grammar.GrammarTokenParser;
import net.galnenia.commons.grammar.LL1;

public class QueryParser extends GrammarParser<QueryParseContext, QueryExpression> {

    public static final QueryParser INSTANCE = new QueryParser();

    private QueryParser() {
        super("<query>", new LL1());

        addSeparator("\\s");

        // A leading minus gives not, items placed side by side (empty symbol) give and, and a bar
        // gives or, at levels 10, 20 and 30.
        createExpression("<query>", "<item>", new GrammarOperatorList() {
            {
                addOperator("-", QueryOperator.not, 10);
                addOperator("", QueryOperator.and, 20);
                addOperator("|", QueryOperator.or, 30);
            }

            // Wraps each QueryOperator in a QueryExpressionOperator before registering it through
            // the base method.
            protected void addOperator(String symbol, QueryOperator operator, int level) {
                addOperator(symbol, new QueryExpressionOperator(operator), level);
            }
        });

        addProductRule("<item>", BRACKETPRODUCTION, "(", "<query>", ")");
        addProductRule("<item>", "<word>");
        addProductRule("<item>", "<string>");

        addToken("<string>", "\"[^\"]*\"", new GrammarTokenParser<QueryParseContext>() {
            public GrammarElement parse(String token, QueryParseContext context) throws GrammarException {
                // Drops the surrounding quotes, so "big cat" becomes a StringExpression of big
                // cat.
                return new StringExpression(token.substring(1, token.length() - 1));
            }
        });
        // Words exclude whitespace, minus, bar, quote and parentheses, so those characters end a
        // word and act as syntax.
        addToken("<word>", "[^\\s-|\"()]*", new GrammarTokenParser<QueryParseContext>() {
            public GrammarElement parse(String token, QueryParseContext context) throws GrammarException {
                return new WordExpression(token);
            }
        });
    }

    public QueryExpression parse(String s) throws GrammarException {
        // Each call gets a fresh context, so the shared INSTANCE carries no parse context from one
        // call to the next.
        return parse(s, new QueryParseContext());
    }
}
