package net.galnenia.commons.grammar;

/**
 * State of one parse, handed to token parsers, productions and operators. It holds the position
 * just after the last consumed token (0 before any), which errors at the end of input report.
 */
public class GrammarContext {
    private int row;
    private int column;

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Package-private: only the parser moves it, after each consumed token, to that token's end.
     */
    void setPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
