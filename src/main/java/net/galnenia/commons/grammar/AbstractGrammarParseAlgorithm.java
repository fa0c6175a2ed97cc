package net.galnenia.commons.grammar;

import java.util.Map;

/**
 * Base of the parse algorithms. subAlgorithms, when set, hands a nonterminal to another algorithm
 * that parses it instead.
 */
public abstract class AbstractGrammarParseAlgorithm implements GrammarParseAlgorithm {
    protected GrammarParser parser;
    protected Object startSymbol;
    /**
     * Null unless a subclass sets it; the shown base class never reads it.
     */
    protected Map<Object, GrammarParseAlgorithm> subAlgorithms;

    protected void init(GrammarParser parser, Object startSymbol) {
        this.parser = parser;
        this.startSymbol = startSymbol;
    }

    /**
     * Consumes the current token and returns it as a symbol with its value.
     */
    protected final GrammarSymbol nextToken(GrammarTokens tokens, GrammarContext context) throws GrammarException {
        // Goes through the parser, so token parsers and the context position work the same for
        // every algorithm.
        return parser.nextToken(tokens, context);
    }
}
