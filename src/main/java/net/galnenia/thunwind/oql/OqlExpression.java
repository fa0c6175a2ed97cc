package net.galnenia.thunwind.oql;

import net.galnenia.commons.grammar.GrammarElement;

/**
 * Base of every node the OQL parser builds; it keeps the position of the node's first token.
 */
public abstract class OqlExpression implements GrammarElement {
    /**
     * The position of the node's first token, used in parse error messages.
     */
    protected int row;
    protected int column;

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
