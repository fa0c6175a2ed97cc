package net.galnenia.commons.grammar;

/**
 * A grammar that cannot be built, or input that does not parse. Row and column start at 1; row 0
 * means no position is known.
 */
public class GrammarException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int row;
    private final int column;
    private String query;

    public GrammarException(String message) {
        // Row 0 and column 0 mean no position, so getMessage adds none.
        this(message, 0, 0);
    }

    public GrammarException(String message, int row, int column) {
        super(message);
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Sets the parsed text shown in the message; a text already set is kept, so a parse nested in
     * a production keeps the text its position refers to.
     */
    public void setQuery(String query) {
        if (this.query == null) this.query = query;
    }

    /**
     * The message without the parsed text and position.
     */
    public String getSimpleMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (query != null) message += " in \"" + query + "\"";
        // For example: not matched ) in "a)",at row:1;column:2.
        if (row > 0) message += ",at row:" + row + ";column:" + column;
        return message;
    }
}
