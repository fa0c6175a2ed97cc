package net.galnenia.commons.grammar;

/**
 * Anything an LR table is looked up with: an input token or a symbol built by a rule.
 */
public interface SymbolType {
    /**
     * The grammar symbol: a token type, a literal or the left side of a rule.
     */
    Object getType();
}
