package net.galnenia.commons.grammar;

/**
 * A node of a parsed tree that knows where in the input it starts; row 0 means not yet known.
 */
public interface GrammarElement {
    int getRow();

    /**
     * Meaningful only when getRow() is above 0.
     */
    int getColumn();

    /**
     * Called by the parser with the position of the element's first token.
     */
    void setPosition(int row, int column);
}
