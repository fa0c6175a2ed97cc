package net.galnenia.commons.grammar;

/**
 * Base of tree nodes that keeps the position the parser gives them.
 */
public abstract class AbstractGrammarElement implements GrammarElement {
    /**
     * 0 until setPosition runs, which the parser reads as no position yet.
     */
    private int row;
    private int column;

    @Override
    public int getRow() {
        return row;
    }

    @Override
    public int getColumn() {
        return column;
    }

    @Override
    public void setPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
