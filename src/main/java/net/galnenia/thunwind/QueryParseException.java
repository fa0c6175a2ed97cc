/*
 * A query parse error with the query text and a row and column. getMessage adds the query, the
 * position and a snippet of the failing line around the column.
 */
package net.galnenia.thunwind;

import net.galnenia.commons.grammar.GrammarException;

public class QueryParseException extends PersistenceException {

    private int row;
    private int column;
    private String query;

    public QueryParseException(GrammarException ex, String query) {
        super(ex.getSimpleMessage(), ex);
        this.query = query;
        row = ex.getRow();
        column = ex.getColumn();
    }

    public QueryParseException(String message, int row, int column) {
        super(message);
        this.row = row;
        this.column = column;
    }

    public QueryParseException(String message, int row, int column, Throwable cause) {
        super(message, cause);
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        // The query can be set only once; later calls keep the first value.
        if (this.query == null) this.query = query;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (query != null) {
            message += " in \"" + query + "\"";
        }

        // A row of 0 or less means no position is known, so neither the position nor the snippet
        // is added.
        if (row > 0) message += ",at row:" + row + ";column:" + column;

        if (query != null && row > 0) {
            // Rows are 1-based, so row-1 picks the line after splitting on newlines.
            String s = query.split("\n")[row - 1];
            // The window runs from 7 before the column to 15 after it, widened to word boundaries.
            // For example, column 20 on a 40-character line with spaces at 10 and 37 gives 13 to
            // 35, widened to 11 to 37.
            int begin, end = column + 15;
            begin = column - 7;
            if (begin < 0) begin = 0;
            else {
                int index = s.lastIndexOf(' ', begin);
                if (index > 0) begin = index + 1;
            }

            if (end > s.length()) end = s.length();
            else {
                int index = s.indexOf(' ', end);
                if (index > 0) end = index;
            }


            message += ",near \"" + s.substring(begin, end) + "\"";

        }

        return message;

    }

    /**
     * Returns the base message without the query, position or snippet.
     */
    public String getMessage0() {
        return super.getMessage();
    }

    private static final long serialVersionUID = 817564017407798985L;

}
