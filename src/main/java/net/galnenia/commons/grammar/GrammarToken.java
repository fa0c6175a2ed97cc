package net.galnenia.commons.grammar;

/**
 * A token cut from the input; rows and columns start at 1.
 */
public class GrammarToken implements SymbolType {
    private final Object type;
    final String text;
    private final int row;
    private final int column;
    /**
     * Position just after the token, given to the context once the token is consumed.
     */
    final int endRow;
    /**
     * For example, "ab\nc" starting at 1,1 ends at row 2, column 2, since the newline resets the
     * column to 1.
     */
    final int endColumn;

    GrammarToken(Object type, String text, int row, int column, int endRow, int endColumn) {
        this.type = type;
        this.text = text;
        this.row = row;
        this.column = column;
        this.endRow = endRow;
        this.endColumn = endColumn;
    }

    @Override
    public Object getType() {
        return type;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return text;
    }
}
