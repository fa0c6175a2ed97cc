package net.galnenia.commons.grammar;

/**
 * Turns the text of a token declared with {@link GrammarParser#addToken} into its value.
 */
public interface GrammarTokenParser<C extends GrammarContext> {
    /**
     * token is the exact matched text. The returned element becomes the value of the token's
     * symbol.
     */
    GrammarElement parse(String token, C context) throws GrammarException;
}
