package net.galnenia.commons.grammar;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Builds its tables from the rules once and then parses token streams into the start symbol.
 */
public interface GrammarParseAlgorithm {
    /**
     * productRules maps each nonterminal to its rules; any other symbol is a terminal.
     */
    void init(GrammarParser parser, Object startSymbol, Map<Object, List<GrammarProductRule>> productRules) throws GrammarException;

    /**
     * Returns the start symbol with its value; GrammarParser.parse rejects any tokens left after
     * it.
     */
    GrammarSymbol parse(GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException;

    /**
     * How many tokens the algorithm looks ahead.
     */
    int getAheadCount();
}
